/*
 * Lets a user ask for a password reset by username or email. The entry is checked for length, then
 * sent to the "forgot-password" endpoint with the app's auth params, minus the stored login
 * credentials. A non-cancelable loading dialog covers the request. On success the server's message
 * is shown as a toast and the screen moves on according to the optional "referrer" extra. Server,
 * network and parse failures all end in an error dialog. onCreate reads the referrer before any
 * click can reach resetPassword, which reads it in its callback.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.app.util.ErrorDialog;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    private TextInputEditText usernameInput;
    private TextInputLayout usernameLayout;
    private String referrer;

    private void resetPassword(){
        final String username = Objects.requireNonNull(usernameInput.getText()).toString();
        // The error is switched off first so that a message left from an earlier attempt is
        // cleared on each new try.
        usernameLayout.setErrorEnabled(false);
        // Entries shorter than four characters never reach the server; for example "abc" (3) only
        // shows the length error on the field.
        if (username.length() < 4) {
            usernameLayout.setError(getString(R.string.error_usermail_length));
            usernameLayout.setErrorEnabled(true);
            return;
        }
        // Both callbacks dismiss this dialog before doing anything else, so it never outlives the
        // request.
        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();

        // The password reset request is sent without the stored login credentials
        Map<String, String> params = appConfig.getAuthParams();
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("user", username);

        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("forgot-password"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Both branches read "message"; a response without "success" or "message"
                    // throws JSONException and ends in showError with the parser's text.
                    if (jsonObject.getBoolean("success")) {
                        CustomToast.makeToast(context, jsonObject.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                        // With no referrer, the screen hands over to the login screen. With
                        // "change_password", it returns to the change-password screen.
                        if (referrer == null) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("animation", "right");
                            PasswordActivity.this.startActivity(intent);
                            finish();
                        } else if (referrer.equals("change_password")) {
                            // The override below plays the fade transition before this screen is
                            // finished.
                            onBackPressed();
                            finish();
                        }
                    } else {
                        showError(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                showError(message);
            }
        });
    }

    private void showError(String errorMessage) {
        ErrorDialog.showErrorDialog(context, errorMessage, false);
    }

    @Override
    public void onBackPressed() {
        // Leaving always uses a fade, matching the fade set on entry in onCreate.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));

        usernameInput = findViewById(R.id.username);

        // The field's error-bearing layout is taken as the input's grandparent, so the layout must
        // keep the edit text two levels inside a TextInputLayout or this cast throws
        // ClassCastException.
        usernameLayout = (TextInputLayout)usernameInput.getParent().getParent();

        referrer = getIntent().getStringExtra("referrer");

        // When another screen opened this one with a referrer, the footer is hidden.
        if(referrer != null) {
            View footer = findViewById(R.id.footer);
            footer.setVisibility(View.GONE);
        }

        View button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });

        View loginButton = findViewById(R.id.btn_login);
        // Manual switch to the login screen, with the same "right" animation extra and finish as
        // after a successful reset with no referrer.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("animation", "right");
                PasswordActivity.this.startActivity(intent);
                finish();
            }
        });
    }
}
