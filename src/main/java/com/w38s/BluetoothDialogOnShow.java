/*
 * Sets up the Bluetooth print dialog once it is showing, because only then do its buttons exist.
 * It sets the device drop-down height, gives the neutral button a DiscoverClickListener for
 * scanning, and gives the positive button a PrintClickListener for printing. The fields hold the
 * dialog's views and lists. Those listeners, and DeviceDiscoveryReceiver through them, read and
 * extend these same objects, so every scan adds to one shared device list and one name list.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class BluetoothDialogOnShow implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    /**
     * Labels shown in the drop-down. DeviceDiscoveryReceiver appends to this list and to devices
     * in the same step, so a found device and its label sit at the same position.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final View spinnerAnchor;
    final AlertDialog dialog;
    final ArrayList devices;
    final TextInputEditText priceInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    BluetoothDialogOnShow(TransactionDetailsActivity activity, ArrayList deviceNames, AutoCompleteTextView deviceSpinner, View spinnerAnchor, AlertDialog dialog, ArrayList devices, TextInputEditText priceInput, TextInputEditText headerInput, TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.spinnerAnchor = spinnerAnchor;
        this.dialog = dialog;
        this.devices = devices;
        this.priceInput = priceInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface d) {
        // With more than three names, the drop-down height becomes half the anchor's height. For
        // example, an anchor 301 px tall gives 150.5, which is scaled to 150.50 and cast to 150
        // px.
        if (deviceNames.size() > 3) {
            deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf(((float) spinnerAnchor.getHeight()) / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }

        Button scanButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        scanButton.setOnClickListener(new DiscoverClickListener(this, scanButton));

        // The button is kept on the activity rather than here. While no print socket exists it
        // starts disabled, so printing cannot be tried before a connection.
        activity.printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (activity.printSocket == null) {
            activity.printButton.setEnabled(false);
        }

        activity.printButton.setOnClickListener(new PrintClickListener(this));
    }
}
