/*
 * Binds the cancel and submit buttons of the testimonial message dialog. Cancel only dismisses the
 * dialog. Submit goes to EditMessageSubmitListener, which dismisses the dialog only when the
 * message passes its length check.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Attaches listeners once the dialog is shown, so an invalid message leaves the dialog open.
 */
class EditMessageDialogOnShow implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    final MaterialButton cancelButton;
    final MaterialButton submitButton;
    final TextInputEditText messageInput;

    EditMessageDialogOnShow(TransactionDetailsActivity activity, MaterialButton cancelButton, MaterialButton submitButton, TextInputEditText messageInput) {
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
        // The shown dialog is passed along so the submit listener can dismiss this exact dialog,
        // or leave it open on an error.
        submitButton.setOnClickListener(new EditMessageSubmitListener(this, dialog));
    }
}
