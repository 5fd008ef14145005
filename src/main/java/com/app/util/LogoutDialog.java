/*
 * Logs out in two steps. showLogoutDialog asks to confirm, then logout posts the stored auth
 * params to api("logout") behind a loading dialog that cannot be cancelled. Both reply callbacks
 * dismiss it and call openLogin, so a failed request still clears the local login.
 */
package com.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.network.HttpRequester;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hpulsa.android.R;
import com.w38s.LoginActivity;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.AppSettings;

/**
 * Asks to confirm, then tells the server to end the session, forgets the stored login and opens
 * the login screen as a new task. The login is forgotten whatever the server answers.
 */
public class LogoutDialog {

    public static void showLogoutDialog(final Context context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.exit)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(context);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private static void logout(final Context context) {
        final AppSettings appConfig = AppSettings.getInstance(context);
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(context.getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        // The context must be an Activity, as it is cast for HttpRequester.
        new HttpRequester((Activity) context).sendRequest(appConfig.buildApiUrl("logout"), appConfig.getAuthParams(),
                new HttpRequester.RequestListener() {
                    @Override
                    public void onSuccess(String result) {
                        loadingDialog.dismiss();
                        openLogin(context, appConfig);
                    }

                    @Override
                    public void onError(String message) {
                        loadingDialog.dismiss();
                        openLogin(context, appConfig);
                    }
                });
    }

    private static void openLogin(Context context, AppSettings appConfig) {
        // Blanking the username and token drops the stored login before the login screen starts.
        appConfig.setUsername("");
        appConfig.setToken("");
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every screen of the old task, so Back cannot return to
        // a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
