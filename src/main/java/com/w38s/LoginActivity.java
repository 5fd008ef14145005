/*
 * Signs a user in and starts the app afresh with the stored session. The button validates both
 * fields and calls login without a code; a reply asking for one opens the OTP dialog, whose send
 * button calls login again with the code. receivedOtp and otpInput are shared between the push
 * receiver and that dialog. The receiver fills an open dialog or keeps the code for the next one,
 * and dismissing the dialog clears both. The receiver is registered only between onResume and
 * onPause, so codes pushed while the screen is not in front are missed.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: posts username and password to "login". When the account asks for a one-time
 * code the reply carries error_code "otp"; the code is asked for and the login is posted again
 * with it. A code that arrives by push (com.w38s.TOKEN_RECEIVER) fills the code field.
 */
public class LoginActivity extends BaseActivity {
    TextInputEditText usernameInput;
    TextInputEditText passwordInput;
    LoadingDialog progressDialog;
    /**
     * The code field of the open OTP dialog, null while no dialog shows.
     */
    TextInputEditText otpInput;
    /**
     * A code received by push before the OTP dialog opened.
     */
    String receivedOtp;
    String animation;

    /**
     * Runs on the main thread, so it can touch otpInput directly; a push without the token extra
     * sets receivedOtp to null.
     */
    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            receivedOtp = intent.getStringExtra("token");
            if (otpInput != null) otpInput.setText(receivedOtp);
        }
    };

    /**
     * Returns false for a null or whitespace-only field and shows the given error string; a valid
     * field has its error area switched off, which also removes any earlier message.
     */
    private boolean checkField(TextInputEditText input, int error) {
        TextInputLayout layout = (TextInputLayout) input.getParent().getParent();
        if (input.getText() == null || input.getText().toString().trim().isEmpty()) {
            layout.setErrorEnabled(true);
            layout.setError(getString(error));
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }

    private void login(final String otp) {
        // The dialog is built once and reused, so the second request of an OTP login shows the
        // same dialog.
        if (progressDialog == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.build();
        }
        progressDialog.show();
        Map<String, String> params = appConfig.getAuthParams();
        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        params.put("username", usernameInput.getText().toString().trim());
        params.put("password", passwordInput.getText().toString());
        // The first attempt passes null and sends no otp key; only the OTP dialog passes a code.
        if (otp != null) params.put("otp", otp);
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("login"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        JSONObject results = res.getJSONObject("results");
                        appConfig.setUsername(results.getString("username"));
                        appConfig.setToken(results.getString("token"));
                        // Any app PIN from an earlier session is cleared. NEW_TASK with CLEAR_TASK
                        // removes the login screen and every screen under it before the startup
                        // screen runs.
                        appConfig.setPinApp("");
                        startActivity(new Intent(context, StartupActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    } else if ("otp".equals(res.optString("error_code"))) {
                        showOtpDialog(res.getString("message"));
                    } else {
                        ErrorDialog.showErrorDialog(context, res.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }
        });
    }

    private void showOtpDialog(String message) {
        View view = View.inflate(context, R.layout.login_otp_dialog, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        otpInput = view.findViewById(R.id.code);
        // A code that arrived before this dialog existed is filled in now.
        if (receivedOtp != null) otpInput.setText(receivedOtp);
        final AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.login_otp_title)
                .setView(view)
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here so an empty code keeps the dialog open with the error shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkField(otpInput, R.string.error_otp_empty)) {
                            // Read before dismiss, because the dismiss listener sets otpInput to
                            // null.
                            String otp = otpInput.getText().toString().trim();
                            dialog.dismiss();
                            login(otp);
                        }
                    }
                });
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Clearing receivedOtp means a later dialog never shows a code from an earlier
                // attempt.
                otpInput = null;
                receivedOtp = null;
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"));
    }

    @Override
    protected void onPause() {
        // Unregistered before super, pairing the register call in onResume, so each pause and
        // resume cycle registers the receiver once.
        unregisterReceiver(tokenReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A screen entered with the right-hand animation leaves with the left-hand pair, reversing
        // the entry.
        if (animation.equals("right")) overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        animation = getIntent().getStringExtra("animation");
        // Defaulting to none keeps the equals calls here and in onBackPressed from failing when
        // the extra is missing.
        if (animation == null) animation = "none";
        if (animation.equals("right")) overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        // Filled after registration.
        usernameInput.setText(getIntent().getStringExtra("username"));
        passwordInput.setText(getIntent().getStringExtra("password"));

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run before the test, so each empty field gets its own error in a
                // single tap.
                boolean usernameOk = checkField(usernameInput, R.string.error_username_empty);
                boolean passwordOk = checkField(passwordInput, R.string.error_password_empty);
                if (usernameOk && passwordOk) login(null);
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RegisterActivity.class));
                // The login screen is finished on each exit to registration or password recovery,
                // so Back from there does not return here.
                finish();
            }
        });
        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, PasswordActivity.class));
                finish();
            }
        });
    }
}
