/*
 * Runs on the UI thread after a print write fails. Through the activity's printer it stops
 * discovery, closes the socket and sets up the adapter again, then shows the exception message in
 * a short error toast.
 */
package com.w38s;

import android.widget.Toast;

import com.app.network.CustomToast;

import java.io.IOException;

class PrintErrorRunnable implements Runnable {
    final PrintThread printThread;
    final IOException exception;

    PrintErrorRunnable(PrintThread printThread, IOException exception) {
        this.printThread = printThread;
        this.exception = exception;
    }

    @Override
    public void run() {
        printThread.clickListener.dialogOnShow.activity.printer.stopDiscovery();
        printThread.clickListener.dialogOnShow.activity.printer.closeSocket();
        printThread.clickListener.dialogOnShow.activity.printer.initAdapter();
        CustomToast.makeToast(printThread.clickListener.dialogOnShow.activity.context, exception.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
    }
}
