/*
 * Writes one receipt to the activity's Bluetooth print socket away from the UI thread. It sends a
 * blank line, then lets the activity write the receipt body with the header. After that it centres
 * the text, prints the footer in font B when one was given, adds a dashed closing line, and
 * switches back to left alignment. Any IOException ends the writes and is handed to
 * PrintErrorRunnable on the UI thread.
 */
package com.w38s;

import com.app.network.BluetoothConnector;

import java.io.IOException;
import java.io.OutputStream;

class PrintThread extends Thread {
    final PrintClickListener clickListener;
    final String header;
    final String footer;

    PrintThread(PrintClickListener clickListener, String header, String footer) {
        this.clickListener = clickListener;
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void run() {
        try {
            OutputStream outputStream = clickListener.dialogOnShow.activity.printSocket.getOutputStream();

            outputStream.write("\n".getBytes());
            clickListener.dialogOnShow.activity.writeReceipt(outputStream, header);

            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothConnector.PrinterCommands.ALIGN_CENTER);

            // An empty footer skips the font change and its trailing blank lines.
            if (!footer.isEmpty()) {
                outputStream.write(BluetoothConnector.PrinterCommands.FONT_B);
                outputStream.write(footer.getBytes());
                outputStream.write(BluetoothConnector.PrinterCommands.SIZE_NORMAL);
                outputStream.write("\n\n".getBytes());
            }

            outputStream.write(BluetoothConnector.PrinterCommands.ALIGN_CENTER);
            outputStream.write("-----".getBytes());

            outputStream.write("\n\n".getBytes());
            // Ending with left alignment means later output on the socket does not inherit the
            // centring set above.
            outputStream.write(BluetoothConnector.PrinterCommands.ALIGN_LEFT);
        } catch (IOException e) {
            // Toasts and view changes need the UI thread, so the error handling is posted there.
            clickListener.dialogOnShow.activity.runOnUiThread(new PrintErrorRunnable(this, e));
        }
    }
}
