/*
 * Confirms the user's email with a five-digit code. Startup either parses verification data handed
 * in the intent or fetches it from my_verification. If the email is already verified the screen
 * leaves; otherwise it shows where the code went and requests a new email. Typing five digits
 * submits the code to verification/send/email. Every email request, automatic or from the resend
 * button, starts a two-minute countdown that keeps resend disabled, and progressDialog is shared
 * by all three requests.
 */
package com.w38s;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerificationActivity extends BaseActivity {
    PassCodeView passCodeView;

    TextView messageView;

    MaterialButton resendButton;

    /**
     * Rebuilt by each request; code submission needs it non-null and not showing, so nothing is
     * submitted before the first request has built it or while any request is running.
     */
    LoadingDialog progressDialog;

    /**
     * Countdown that keeps the resend button disabled; it is replaced by each startResendTimer and
     * cancelled in onDestroy.
     */
    CountDownTimer resendTimer;

    HttpRequester api;

    /**
     * Verification data whose verifications.email object handleVerificationStatus reads.
     */
    JSONObject results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Initialize API
        api = new HttpRequester(this);

        // Initialize view
        messageView = findViewById(R.id.message);
        resendButton = findViewById(R.id.resend);

        // Resending goes through the same request as the automatic send, so it also restarts the
        // countdown.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationEmail();
            }
        });

        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Fires on every change; only a complete five-character code goes further.
                if (text.length() != 5) return;
                if (progressDialog != null && !progressDialog.isShowing()) {
                    submitCode(text);
                }
            }
        });

        // Initiate Verifications Status
        if (getIntent().getStringExtra("verification_data") == null) {
            loadVerificationStatus();
        } else {
            try {
                results = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("verification_data")));
                handleVerificationStatus();
            } catch (JSONException e) {
                // Unparseable data, or missing keys thrown from handleVerificationStatus, shows
                // the parser's message and closes the screen.
                CustomToast.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                onBackPressed();
            }
        }
    }

    private void loadVerificationStatus() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        progressDialog = builder.build();
        progressDialog.show();

        // Only the auth parameters are sent; the reply's results object becomes the verification
        // data.
        api.sendRequest(appConfig.buildApiUrl("my_verification"), appConfig.getAuthParams(), new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        results = res.getJSONObject("results");
                        handleVerificationStatus();
                    } else {
                        ErrorDialog.showErrorDialog(context, res.getString("message"), true);
                    }
                } catch (JSONException exception) {
                    ErrorDialog.showErrorDialog(context, exception.getMessage(), false);
                }
            }
        });
    }

    private void submitCode(String code) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        progressDialog = builder.build();
        progressDialog.show();

        Map<String, String> params = appConfig.getAuthParams();
        // The typed code is sent along with the auth parameters.
        params.put("code", code);

        api.sendRequest(appConfig.buildApiUrl("verification/send/email"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        CustomToast.makeToast(context, res.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                        // A correct code closes the screen after the success message.
                        onBackPressed();
                    } else {
                        CustomToast.makeToast(context, res.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        // A rejected code puts the passcode view in its error state; the user can
                        // edit it, and reaching five digits again resubmits.
                        passCodeView.setError(true);
                    }
                } catch (JSONException exception) {
                    ErrorDialog.showErrorDialog(context, exception.getMessage(), false);
                }
            }
        });
    }

    private void sendVerificationEmail() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        progressDialog = builder.build();
        progressDialog.show();

        // Requests a fresh code email with just the auth parameters.
        api.sendRequest(appConfig.buildApiUrl("verification/request/email"), appConfig.getAuthParams(), new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                // The countdown starts on failure too, so resend stays locked for two minutes
                // whether or not an email went out.
                startResendTimer();
                progressDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                startResendTimer();
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        // The server's message is shown in a success toast; a refusal shows it in
                        // an error dialog instead.
                        CustomToast.makeToast(context, res.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialog.showErrorDialog(context, res.getString("message"), false);
                    }
                } catch (JSONException exception) {
                    ErrorDialog.showErrorDialog(context, exception.getMessage(), false);
                }
            }
        });
    }

    /**
     * Throws JSONException when verifications or email is missing, and leaves the caller to report
     * it. Each time it finds the email unverified it requests a new email, so opening the screen
     * sends one.
     */
    private void handleVerificationStatus() throws JSONException {
        JSONObject verifications = results.getJSONObject("verifications");
        JSONObject email = verifications.getJSONObject("email");
        if (email.getBoolean("verified")) {
            CustomToast.makeToast(context, getString(R.string.your_email_is_verified), Toast.LENGTH_SHORT, CustomToast.TYPE_WARNING).show();
            onBackPressed();
            return;
        }
        // {SOURCE} is replaced with the email object's data value.
        String text = (getResources().getString(R.string.verification_sent_to)).replace("{SOURCE}", email.getString("data"));
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
        sendVerificationEmail();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-back animation on leaving, including when the screen closes itself after
        // a verification result.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen.
        if (resendTimer != null) resendTimer.cancel();
    }

    private void startResendTimer() {
        // Cancelling an earlier countdown keeps two timers from writing to the button at once.
        if (resendTimer != null) resendTimer.cancel();
        resendButton.setEnabled(false);
        // Runs 120,000 ms with a tick each second; each tick shows whole seconds left, rounded
        // down, so 119,500 ms shows 119.
        resendTimer = new CountDownTimer(1000 * 120, 1000) {
            @Override
            public void onFinish() {
                // When the countdown ends the label returns and the button works again.
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                String text = (getResources().getString(R.string.resend_timer)).replace("{TIMER}", String.valueOf(seconds));
                resendButton.setText(text);
            }
        }.start();
    }
}
