package com.app.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hpulsa.android.R;

/**
 * Shows a message with a button that closes it. fromServer is true when the server itself answered
 * with success false and sent this message (shown as a warning), false for local failures such as
 * a lost connection or an unreadable reply (shown as an error).
 */
public class ErrorDialog {

    /**
     * fromServer only changes the colour, icon and title. The message shows as given.
     */
    public static void showErrorDialog(Context context, String message, boolean fromServer) {
        View view = View.inflate(context, R.layout.dialog_error, null);
        view.findViewById(R.id.header).setBackgroundColor(ContextCompat.getColor(context,
                fromServer ? R.color.warning : R.color.danger));
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(fromServer
                ? R.drawable.ic_warning_black_24dp : R.drawable.ic_close_black_24dp);
        ((TextView) view.findViewById(R.id.title)).setText(fromServer
                ? R.string.error_dialog_title_server : R.string.error_dialog_title);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // The dialog's own button closes it, as in WebAppBridge.showAlert.
        view.findViewById(R.id.footer).setVisibility(View.GONE);
        view.findViewById(R.id.button).setVisibility(View.GONE);
        // A null listener on the positive button still dismisses the dialog. The context must be
        // able to show a dialog, normally an Activity.
        new MaterialAlertDialogBuilder(context)
                .setView(view)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
