/*
 * Edits the account's security options: OTP method, login notification and password verification
 * for orders. onCreate needs an Account passed as the serializable account extra and uses its
 * verification data to preselect each radio group; without that extra the screen closes at once.
 * Submitting maps the checked radio buttons to request values and posts them to update-security
 * behind a loading dialog. On success it brings AccountActivity to the top and finishes this
 * screen.
 */
package com.w38s.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.hpulsa.android.R;
import com.w38s.AccountActivity;
import com.w38s.BaseActivity;
import com.w38s.model.Account;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;
import com.w38s.dialog.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityActivity extends BaseActivity {

    /**
     * Assigned only when an account extra is present; submitSecuritySettings reads their checked
     * ids.
     */
    RadioGroup otpGroup, loginNotifyGroup, orderVerifyGroup;

    // Save security settings
    private void submitSecuritySettings(){

        // Show loading dialog
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        // No local validation is needed because every radio state maps to a value, so the dialog
        // is shown before the inputs are read.
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();

        // Send data to server
        Map<String, String> params = appConfig.getAuthParams();
        // OTP
        String otpMethod = "none";
        // otpMethod starts as "none", so the none button, or no selection at all, sends none.
        if(otpGroup.getCheckedRadioButtonId() == R.id.otpSms) otpMethod = "sms";
        else if(otpGroup.getCheckedRadioButtonId() == R.id.otpEmail) otpMethod = "email";
        params.put("otp", otpMethod);
        // Login notify
        String loginNotify = (loginNotifyGroup.getCheckedRadioButtonId() == R.id.loginNotifyYes) ? "1" : "0";
        // login_notify is sent as "1" or "0" and password_verify as "yes" or "no". Any checked id
        // other than the yes buttons, including none, sends the negative value.
        params.put("login_notify", loginNotify);
        // Order verify
        String orderVerifyMethod = (orderVerifyGroup.getCheckedRadioButtonId() == R.id.orderVerifyYes) ? "yes" : "no";
        params.put("password_verify", orderVerifyMethod);

        new HttpRequester(this)
                .sendRequest(appConfig.buildApiUrl("update-security"), params, new HttpRequester.RequestListener() {
                    @Override
                    public void onError(String errorMessage) {
                        loadingDialog.dismiss();
                        if(errorMessage != null){
                            ErrorDialog.showErrorDialog(context, errorMessage, false);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try{

                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            if(success){
                                // Show success message and restart Account Activity
                                CustomToast.makeToast(context, getString(R.string.change_saved), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                                Intent intent = new Intent(context, AccountActivity.class);
                                // CLEAR_TOP removes activities above an existing AccountActivity
                                // in the task before showing it. This screen is also finished
                                // explicitly just below.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // Close this activity
                                finish();
                            }else{
                                // A failure response must include message. If it is missing,
                                // getString throws and the catch shows the exception text.
                                String message = jsonObject.getString("message");
                                ErrorDialog.showErrorDialog(context, message, false);
                            }
                        }catch (JSONException ex){
                            ErrorDialog.showErrorDialog(context, ex.getMessage(), false);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Add out transition animation
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, no layout is set and the radio group fields stay null; the screen
        // just goes back.
        if(getIntent().getSerializableExtra("account") != null){// Have account data?
            // Set view content
            setContentView(R.layout.settings_security_activity);

            // Customize toolbar
            Toolbar toolBar = findViewById(R.id.toolbar);
            setSupportActionBar(toolBar);
            // Set home button visible
            if(getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // Set home button visible
            if(getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Add in transition animation
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

            // Get account
            Account account = (Account) getIntent().getSerializableExtra("account");
            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitSecuritySettings();
                }
            });

            // OTP method
            otpGroup = findViewById(R.id.otpGroup);
            String otpMethod = account.getVerification().getOtp();
            // A null or empty OTP value selects none, exactly "sms" selects SMS, and any other
            // value, including an unknown string, selects email.
            if(otpMethod == null || otpMethod.isEmpty()){// None
                otpGroup.check(R.id.otpNone);
            }else if(otpMethod.equals("sms")){
                otpGroup.check(R.id.otpSms);
            }else{
                otpGroup.check(R.id.otpEmail);
            }

            // Login Notify
            loginNotifyGroup = findViewById(R.id.loginNotifyGroup);
            // Yes is preselected only when isLoginNotify() returns true.
            if(!account.getVerification().isLoginNotify()){
                loginNotifyGroup.check(R.id.loginNotifyNo);
            }else{
                loginNotifyGroup.check(R.id.loginNotifyYes);
            }

            // Order Verify
            orderVerifyGroup = findViewById(R.id.orderVerifyGroup);
            String orderVerifyMethod = account.getVerification().getOrderVerifyPassword();
            // Any non-empty value counts as enabled, whatever its content; on submit the choice
            // goes back as yes or no under password_verify.
            if(orderVerifyMethod == null || orderVerifyMethod.isEmpty()){// None
                orderVerifyGroup.check(R.id.orderVerifyNo);
            }else{
                orderVerifyGroup.check(R.id.orderVerifyYes);
            }
        }else{
            // No Account data
            onBackPressed();
        }
    }

}
