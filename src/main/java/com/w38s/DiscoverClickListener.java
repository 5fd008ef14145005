/*
 * Starts a Bluetooth device scan when the dialog's scan button is clicked. It registers a fresh
 * DeviceDiscoveryReceiver for found, started and finished broadcasts before touching the adapter,
 * so the start of this scan cannot be missed. It then cancels any scan in progress and starts a
 * new one.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoverClickListener implements View.OnClickListener {
    final BluetoothDialogOnShow dialogOnShow;
    final Button discoverButton;

    DiscoverClickListener(BluetoothDialogOnShow dialogOnShow, Button discoverButton) {
        this.dialogOnShow = dialogOnShow;
        this.discoverButton = discoverButton;
    }

    @Override
    public void onClick(View v) {
        DeviceDiscoveryReceiver receiver = new DeviceDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        dialogOnShow.activity.registerReceiver(receiver, filter);

        // Cancelling a running scan produces a finish broadcast that the new receiver ignores,
        // because its started flag is still false.
        if (dialogOnShow.activity.printer.getAdapter().isDiscovering()) {
            dialogOnShow.activity.printer.getAdapter().cancelDiscovery();
        }
        // A scan that cannot start (Bluetooth off) sends no finish, so the receiver goes at once.
        if (!dialogOnShow.activity.printer.getAdapter().startDiscovery()) {
            dialogOnShow.activity.unregisterReceiver(receiver);
        }
    }
}
