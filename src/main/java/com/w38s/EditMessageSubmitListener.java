/*
 * Checks the message typed in the edit dialog and either sends it as a testimonial or marks the
 * field with an error. A message of two or more characters dismisses the dialog and calls the
 * activity's sendTestimonial. A shorter or null text shows the error and leaves the dialog open
 * for another try.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;

class EditMessageSubmitListener implements View.OnClickListener {
    final EditMessageDialogOnShow dialogOnShow;
    final DialogInterface dialog;

    EditMessageSubmitListener(EditMessageDialogOnShow dialogOnShow, DialogInterface dialog) {
        this.dialogOnShow = dialogOnShow;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialogOnShow.messageInput.getText() != null && dialogOnShow.messageInput.getText().length() >= 2) {
            dialog.dismiss();
            dialogOnShow.activity.sendTestimonial(dialogOnShow.messageInput.getText().toString());
        } else {
            // The edit text's grandparent must be the TextInputLayout, or this cast fails.
            TextInputLayout inputLayout = (TextInputLayout) dialogOnShow.messageInput.getParent().getParent();
            inputLayout.setError(dialogOnShow.activity.getString(R.string.error_testimonial_message));
            inputLayout.setErrorEnabled(true);
        }
    }
}
