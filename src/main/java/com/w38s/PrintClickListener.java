/*
 * Handles the print button. It closes the dialog, chooses the price text, trims the header and
 * footer and saves them to preferences, then starts a PrintThread if a print socket exists. Every
 * input is read here on the UI thread, so the thread receives only finished strings plus the
 * activity's priceText.
 */
package com.w38s;

import android.view.View;

class PrintClickListener implements View.OnClickListener {
    final BluetoothDialogOnShow dialogOnShow;

    PrintClickListener(BluetoothDialogOnShow dialogOnShow) {
        this.dialogOnShow = dialogOnShow;
    }

    @Override
    public void onClick(View v) {
        dialogOnShow.dialog.dismiss();

        // An empty price field falls back to the transaction's own price string.
        if (dialogOnShow.priceInput.getText() != null && !dialogOnShow.priceInput.getText().toString().isEmpty()) {
            dialogOnShow.activity.priceText = dialogOnShow.priceInput.getText().toString();
        } else {
            dialogOnShow.activity.priceText = dialogOnShow.activity.transaction.getPriceStr();
        }

        String header = "";
        // An empty header field leaves any saved print_header as it was, and the receipt gets an
        // empty header.
        if (dialogOnShow.headerInput.getText() != null && !dialogOnShow.headerInput.getText().toString().isEmpty()) {
            // The header is limited to 32 characters; a 40-character entry keeps and saves only
            // its first 32.
            if (dialogOnShow.headerInput.getText().length() > 32) {
                header = dialogOnShow.headerInput.getText().toString().substring(0, 32);
            } else {
                header = dialogOnShow.headerInput.getText().toString();
            }

            if (!header.isEmpty()) {
                dialogOnShow.activity.appConfig.getPreferences().edit().putString("print_header", header).apply();
            } else {
                dialogOnShow.activity.appConfig.getPreferences().edit().remove("print_header").apply();
            }
        }

        String footer = "";
        if (dialogOnShow.footerInput.getText() != null && !dialogOnShow.footerInput.getText().toString().isEmpty()) {
            // The footer is limited to 160 characters, cut the same way as the header.
            if (dialogOnShow.footerInput.getText().length() > 160) {
                footer = dialogOnShow.footerInput.getText().toString().substring(0, 160);
            } else {
                footer = dialogOnShow.footerInput.getText().toString();
            }

            if (!footer.isEmpty()) {
                dialogOnShow.activity.appConfig.getPreferences().edit().putString("print_footer", footer).apply();
            } else {
                dialogOnShow.activity.appConfig.getPreferences().edit().remove("print_footer").apply();
            }
        }

        // Without a socket the entries are still saved, but nothing is printed.
        if (dialogOnShow.activity.printSocket != null) {
            new PrintThread(this, header, footer).start();
        }
    }
}
