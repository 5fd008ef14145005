/*
 * Runs the sign-up screen. On creation it shows a terms bottom sheet that the user cannot cancel,
 * and it fetches the terms and a reCAPTCHA site key from the "register-terms" endpoint while the
 * form waits behind the sheet. A click on the register button checks the four fields locally.
 * verifyRecaptcha then either gets a SafetyNet token or goes straight to submission with an empty
 * token. submitForm posts the fields and the token to the "register" endpoint and, on success,
 * passes the returned username and the typed password to LoginActivity. The recaptchaKey field
 * links the terms response to the later submit, so a captcha is needed only if that response
 * arrived and parsed.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    TextInputEditText usernameInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    TextInputEditText passwordInput;
    MaterialButton registerButton;
    LoadingDialog progressDialog;
    HttpRequester apiClient;
    WebView tosWebView;
    /**
     * Set only when the terms response parses. It stays null if that request fails or the response
     * has no "recaptcha_key", and then registration goes ahead without a captcha token.
     */
    String recaptchaKey;

    /**
     * With a non-empty site key this asks SafetyNet for a token and submits only when one comes
     * back; with no key it submits at once.
     */
    private void verifyRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                 .addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.RecaptchaTokenResponse result) {
                        // A successful call can still return an empty token; that counts as failed
                        // verification and nothing is sent.
                        if (!result.getTokenResult().isEmpty()) {
                            submitWithToken(result.getTokenResult());
                        } else {
                            ErrorDialog.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // API errors show the generic localized message, while any other exception
                        // shows its own message text.
                        if (e instanceof ApiException) {
                            ErrorDialog.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                        } else {
                            ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                        }
                    }
                });
        } else {
            // Without a key the server receives "token" as an empty string.
            submitWithToken("");
        }
    }

    private void submitWithToken(String token) {
        submitForm(token);
    }

    /**
     * The button stays disabled from here until a failure path re-enables it, so repeated taps
     * during a request cannot post again.
     */
    private void submitForm(String token) {
        registerButton.setEnabled(false);
        // The loading dialog is built once and reused by later attempts, and show is skipped if it
        // is already visible.
        if (progressDialog == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.build();
        }
        if (!progressDialog.isShowing()) progressDialog.show();
        // The base map comes from the configuration's auth parameters; the form fields and the
        // token are added on top, replacing any entries with the same keys.
        Map<String, String> body = appConfig.getAuthParams();
        body.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        body.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        // The phone is normalized before sending, so input "+62 812-345" is sent as "0812345";
        // validation checked only the raw length.
        body.put("phone", formatPhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        body.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        body.put("token", token);
        apiClient.sendRequest(appConfig.buildApiUrl("register"), body, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                registerButton.setEnabled(true);
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    final JSONObject res = new JSONObject(response);
                    // On success the button is left disabled because the activity finishes, and
                    // the stored "show_privacy_policy" preference is removed.
                    if (res.getBoolean("success")) {
                        appConfig.getPreferences().edit().remove("show_privacy_policy").apply();
                        CustomToast.makeToast(context, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        // LoginActivity gets the username as the server returned it in "results",
                        // not the typed one, together with the typed password.
                        startActivity(new Intent(context, LoginActivity.class)
                            .putExtra("username", res.getJSONObject("results").getString("username"))
                            .putExtra("password", passwordInput.getText().toString())
                        );
                        finish();
                    } else {
                        // A false "success" flag re-enables the button and shows the server's
                        // "message" value.
                        registerButton.setEnabled(true);
                        ErrorDialog.showErrorDialog(context, res.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Unparseable JSON, or a missing field such as "results", ends here and lets
                    // the user try again.
                    registerButton.setEnabled(true);
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Keeps only digits and dots, then rewrites a leading "628" as "08": "+62 812-345" becomes
     * "62812345" and then "0812345". Empty input comes back unchanged, and input without that
     * prefix only loses its other characters.
     */
    public String formatPhone(String phone) {
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Matches the fade used when the screen opens.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The requester is created first because the terms request below uses it.
        apiClient = new HttpRequester(this);
        setContentView(R.layout.register_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        // The terms sheet is inflated on its own and its agree button starts disabled, so the user
        // cannot accept before a terms page has finished loading.
        final View tosView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        tosView.findViewById(R.id.agree).setEnabled(false);
        tosWebView = tosView.findViewById(R.id.webView);
        // The request runs while the sheet is already showing; the sheet's progress layout stays
        // visible until either callback hides it.
        apiClient.sendRequest(appConfig.buildApiUrl("register-terms"), appConfig.getAuthParams(), new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                // On request failure the terms are loaded from the hosted page; "agree" enables
                // once it has loaded.
                tosView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                tosWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        tosView.findViewById(R.id.agree).setEnabled(true);
                    }
                });
                tosWebView.loadUrl(appConfig.buildUrl("tos"));
            }

            @Override
            public void onSuccess(String response) {
                tosView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                // For terms sent by the server, every link tap is blocked by returning true, a
                // load error hides the WebView, and agree becomes enabled only after the page
                // finishes.
                tosWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        tosView.findViewById(R.id.agree).setEnabled(true);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        tosWebView.setVisibility(View.GONE);
                    }
                });
                // Sets the user agent to the fixed value "WebView" for every page this WebView
                // loads from now on.
                tosWebView.getSettings().setUserAgentString("WebView");
                try {
                    JSONObject res = new JSONObject(response);
                    // This is read before the terms content, so a response with a valid key but a
                    // broken "tos" object still turns on the captcha step.
                    recaptchaKey = res.getString("recaptcha_key");
                    String html = res.getJSONObject("tos").getString("content");
                    // The literal text "null" is checked too, because org.json's getString returns
                    // that string for a JSON null.
                    if (!html.isEmpty() && !html.equals("null")) {
                        // Non-empty content is wrapped in a minimal HTML page with a fixed,
                        // non-zoomable viewport and an external stylesheet, then loaded inline
                        // with no base URL.
                        html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>"+html+"</body></html>";
                        tosWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    } else {
                        // Empty or null content falls back to the hosted terms page, the same as a
                        // parse failure below.
                        tosWebView.loadUrl(appConfig.buildUrl("tos"));
                    }
                } catch (JSONException e) {
                    tosWebView.loadUrl(appConfig.buildUrl("tos"));
                }
            }
        });
        final BottomSheetDialog tosDialog = new BottomSheetDialog(context);
        tosDialog.setContentView(tosView);
        // The sheet cannot be cancelled, so it closes only through agree or disagree.
        tosDialog.setCancelable(false);
        tosDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Disagreeing leaves registration: the user returns to LoginActivity with a
                // "right" animation and this activity finishes.
                tosView.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        startActivity(new Intent(context, LoginActivity.class)
                            .putExtra("animation", "right")
                        );
                        finish();
                    }
                });
                // Agreeing only closes the sheet and shows the form; no acceptance is recorded
                // here.
                tosView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Removes the dim behind the sheet and sets the peek height to the terms view
                // height, so the collapsed sheet shows the whole view.
                BottomSheetDialog sheet = (BottomSheetDialog) dialog;
                if (sheet.getWindow() != null) {
                    sheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet)
                        .setPeekHeight(tosView.getHeight());
                }
            }
        });
        tosDialog.show();
        usernameInput = findViewById(R.id.username);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.phoneNumber);
        passwordInput = findViewById(R.id.password);
        registerButton = findViewById(R.id.button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextInputLayout) usernameInput.getParent().getParent()).setErrorEnabled(false);
                ((TextInputLayout) emailInput.getParent().getParent()).setErrorEnabled(false);
                ((TextInputLayout) phoneInput.getParent().getParent()).setErrorEnabled(false);
                ((TextInputLayout) passwordInput.getParent().getParent()).setErrorEnabled(false);
                // Error states on all four layouts are cleared first; then only the first failing
                // field gets an error and the handler returns. The casts require each input to sit
                // two levels below its TextInputLayout. Username must be 4 to 32 characters.
                if (usernameInput.getText() == null || usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32) {
                    TextInputLayout layout = (TextInputLayout) usernameInput.getParent().getParent();
                    layout.setErrorEnabled(true);
                    layout.setError(getString(R.string.error_username_length));
                    return;
                }
                // Email and phone only need at least 4 characters; their format is not checked
                // here.
                if (emailInput.getText() == null || emailInput.getText().length() < 4) {
                    TextInputLayout layout = (TextInputLayout) emailInput.getParent().getParent();
                    layout.setErrorEnabled(true);
                    layout.setError(getString(R.string.error_email));
                    return;
                }
                if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
                    TextInputLayout layout = (TextInputLayout) phoneInput.getParent().getParent();
                    layout.setErrorEnabled(true);
                    layout.setError(getString(R.string.error_phone));
                    return;
                }
                // Password must be 6 to 32 characters.
                if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
                    TextInputLayout layout = (TextInputLayout) passwordInput.getParent().getParent();
                    layout.setErrorEnabled(true);
                    layout.setError(getString(R.string.password_length_helper));
                    return;
                }
                // Reached only when every field passes.
                verifyRecaptcha();
            }
        });
        // The login link leaves without registering, the same way as disagreeing with the terms.
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, LoginActivity.class)
                    .putExtra("animation", "right")
                );
                finish();
            }
        });
    }
}
