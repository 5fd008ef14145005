/*
 * Binds the cancel and submit buttons of the message dialog once it is shown. Cancel dismisses it,
 * and submit goes to MessageSubmitListener, which keeps the dialog open while the text is too
 * short.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

class MessageDialogOnShow implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    final MaterialButton cancelButton;
    final MaterialButton submitButton;
    final TextInputEditText messageInput;

    MessageDialogOnShow(TransactionDetailsActivity activity, MaterialButton cancelButton, MaterialButton submitButton, TextInputEditText messageInput) {
        this.activity = activity;
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
        this.messageInput = messageInput;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Passing the shown dialog lets the submit listener dismiss it only after the text passes.
        submitButton.setOnClickListener(new MessageSubmitListener(this, dialog));
    }
}
