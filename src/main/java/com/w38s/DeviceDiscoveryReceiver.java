/*
 * Follows one Bluetooth scan started by DiscoverClickListener and feeds its results into the print
 * dialog. A start broadcast disables the scan button and shows the activity's progress bar. Each
 * found device that is not already listed is added to the dialog's device and name lists, and the
 * drop-down is rebuilt. A finish broadcast, once a start has been seen, re-enables the button,
 * hides the bar and unregisters this receiver, so each click's receiver lasts for a single scan.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final DiscoverClickListener clickListener;
    // A finish seen before this receiver's scan started belongs to the scan that the click cancelled.
    boolean started;

    DeviceDiscoveryReceiver(DiscoverClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                started = true;
                clickListener.discoverButton.setEnabled(false);
                clickListener.dialogOnShow.activity.progressBar.setVisibility(View.VISIBLE);
            } else {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    // The device extra can be null, and the check below skips the broadcast in
                    // that case.
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Only devices not already in the list are added
                    if (device != null && !clickListener.dialogOnShow.activity.containsDevice(clickListener.dialogOnShow.devices, device.getAddress())) {
                        clickListener.dialogOnShow.activity.deviceLayout.setEnabled(true);
                        clickListener.dialogOnShow.devices.add(device);
                        // The label is the device name, or its address when the name is null, so
                        // the name list never gets a null entry.
                        clickListener.dialogOnShow.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
                        // A new adapter is built over the grown name list on every find, so the
                        // drop-down shows the entry that was just added.
                        clickListener.dialogOnShow.deviceSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, clickListener.dialogOnShow.deviceNames));

                        if (clickListener.dialogOnShow.deviceNames.size() > 0) {
                            clickListener.dialogOnShow.deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf(((float) clickListener.dialogOnShow.spinnerAnchor.getHeight()) / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                        }
                    }
                } else if (started && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    clickListener.dialogOnShow.activity.progressBar.setVisibility(View.GONE);
                    clickListener.discoverButton.setEnabled(true);
                    // Once unregistered this receiver gets nothing more; the next click on the
                    // scan button registers a new one.
                    clickListener.dialogOnShow.activity.unregisterReceiver(this);
                }
            }
        }
    }
}
