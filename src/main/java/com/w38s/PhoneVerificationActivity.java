/*
 * Verifies the user's phone number with a five-digit code. The verification status comes either
 * from the "verification_data" extra or from the "my_verification" endpoint. If the phone is
 * already verified, the screen leaves; otherwise it shows where the code goes and requests one
 * from "verification/request/phone". A full passcode is posted to "verification/send/phone", and
 * success closes the screen. Each code request starts a five-minute countdown that locks the
 * resend button. Each request stores its dialog in the shared loadingDialog field, which the
 * passcode listener reads so that no code is sent while a request is still running.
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
import com.app.util.ErrorDialog;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationActivity extends BaseActivity {
    /**
     * Created in onCreate and shared by all three requests on this screen.
     */
    HttpRequester requester;
    /**
     * The "results" object of the verification data, read by showVerificationStatus for its
     * "verifications.phone" entry.
     */
    JSONObject results;
    PassCodeView passCodeView;
    /**
     * Holds the running resend countdown so it can be cancelled when restarted or when the screen
     * is destroyed.
     */
    CountDownTimer countDownTimer;
    TextView messageView;
    MaterialButton resendButton;
    /**
     * Replaced by each request. It stays null until the first request builds one, and while it is
     * null the passcode listener sends nothing.
     */
    LoadingDialog loadingDialog;

    /**
     * Loads the status from the server; on success it stores results and hands over to
     * showVerificationStatus, which may start a code request in turn.
     */
    private void loadVerification(){
        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();
        requester.sendRequest(appConfig.buildApiUrl("my_verification"), appConfig.getAuthParams(), new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    if (jsonObjectResponse.getBoolean("success")) {
                        results = jsonObjectResponse.getJSONObject("results");
                        showVerificationStatus();
                    } else {
                        ErrorDialog.showErrorDialog(context, jsonObjectResponse.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Asks the server to send a new code; used both on first display and by the resend button.
     */
    private void requestPhoneCode(){
        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();
        requester.sendRequest(appConfig.buildApiUrl("verification/request/phone"), appConfig.getAuthParams(), new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                // The countdown restarts in both callbacks, so the resend button is locked for
                // five minutes whether or not the request succeeded.
                startResendTimer();
                loadingDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                startResendTimer();
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    if (jsonObjectResponse.getBoolean("success")) {
                        CustomToast.makeToast(context, jsonObjectResponse.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialog.showErrorDialog(context, jsonObjectResponse.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Posts the entered code together with the auth params; a rejected code keeps the screen open
     * for another try.
     */
    private void sendPhoneCode(String code){
        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();

        Map<String, String> params = appConfig.getAuthParams();
        params.put("code", code);

        requester.sendRequest(appConfig.buildApiUrl("verification/send/phone"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    if (jsonObjectResponse.getBoolean("success")) {
                        CustomToast.makeToast(context, jsonObjectResponse.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                        // An accepted code ends the screen with the slide-out transition from the
                        // override below.
                        onBackPressed();
                    } else {
                        CustomToast.makeToast(context, jsonObjectResponse.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        // Marks the passcode view as wrong so the user can see the entry was
                        // refused.
                        passCodeView.setError(true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Missing "verifications", "phone", "verified" or "data" keys throw JSONException, which the
     * callers turn into an error dialog or toast.
     */
    private void showVerificationStatus() throws JSONException {
        JSONObject verifications = results.getJSONObject("verifications");
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            CustomToast.makeToast(context, getString(R.string.your_phone_is_verified), Toast.LENGTH_SHORT, CustomToast.TYPE_WARNING).show();
            onBackPressed();
            return;
        }

        // "{SOURCE}" in the string resource is replaced with the phone entry's "data" value, so
        // the user sees where the code goes.
        messageView.setText(getResources().getString(R.string.verification_sent_to).replace("{SOURCE}", verifications.getJSONObject("phone").getString("data")));
        messageView.setVisibility(View.VISIBLE);
        // Opening the screen for an unverified phone therefore always requests a fresh code
        // without further input.
        requestPhoneCode();
    }

    private void startResendTimer(){
        // Cancelling first ensures only one timer updates the button text at a time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        resendButton.setEnabled(false);
        // Runs 5 * 60 * 1000 = 300000 ms with a tick each 1000 ms; the tick replaces "{TIMER}"
        // with whole seconds left, for example 299500 ms shows 299.
        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsUntilFinished = millisUntilFinished / 1000;
                resendButton.setText(getResources().getString(R.string.resend_timer).replace("{TIMER}", String.valueOf(secondsUntilFinished)));
            }

            @Override
            public void onFinish() {
                // At the end the normal label comes back and the button is enabled again.
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaves with the right slide pair, mirroring the left slide pair used on entry.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The resend timer ends with the screen.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_verification_activity);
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
        requester = new HttpRequester(this);
        messageView = findViewById(R.id.message);
        resendButton = findViewById(R.id.resend);
        // Manual resend goes through the same request, which restarts the countdown when it
        // returns.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPhoneCode();
            }
        });
        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Submit once all five digits are entered and no request is running
                if (text.length() == 5) {
                    if(loadingDialog != null && !loadingDialog.isShowing()){
                        sendPhoneCode(text);
                    }
                }
            }
        });

        // With the extra present, no status request is made. Its JSON is parsed directly, and a
        // parse failure shows an error toast and leaves the screen.
        if(getIntent().getStringExtra("verification_data") == null){
            loadVerification();
        }else{
            try{
                results = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("verification_data")));
                showVerificationStatus();
            }catch (JSONException exception){
                CustomToast.makeToast(context, exception.getMessage(), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                onBackPressed();
            }
        }
    }
}
