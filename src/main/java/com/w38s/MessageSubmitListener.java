/*
 * Validates the message from the message dialog. Text of at least two characters closes the dialog
 * and is sent through sendTestimonial; otherwise an error appears on the field and the dialog
 * stays open.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;

class MessageSubmitListener implements View.OnClickListener {
    final MessageDialogOnShow dialogOnShow;
    final DialogInterface dialog;

    MessageSubmitListener(MessageDialogOnShow dialogOnShow, DialogInterface dialog) {
        this.dialogOnShow = dialogOnShow;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // For example, "ok" has length 2 and is sent, while "a" or an empty field shows the error.
        if (dialogOnShow.messageInput.getText() != null && dialogOnShow.messageInput.getText().length() >= 2) {
            dialog.dismiss();
            dialogOnShow.activity.sendTestimonial(dialogOnShow.messageInput.getText().toString());
        } else {
            TextInputLayout inputLayout = (TextInputLayout) dialogOnShow.messageInput.getParent().getParent();
            inputLayout.setError(dialogOnShow.activity.getString(R.string.error_testimonial_message));
            inputLayout.setErrorEnabled(true);
        }
    }
}
