/*
 * Lets the user change the account password. The form first checks locally the new password's
 * length, its confirmation, the current password's length and whether the new password differs
 * from the current one. It then posts the new and current passwords to the change-password API
 * behind a loading dialog. HttpRequester reports back through a listener: success shows a toast
 * and closes the screen, while a server message, a network error text or a JSON parsing error
 * appears in an error dialog. A separate link opens the forgot-password screen.
 */
package com.w38s.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;
import com.w38s.BaseActivity;
import com.w38s.dialog.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {

    /**
     * Bound in onCreate: password1 holds the new password, password2 its confirmation and
     * password3 the current password.
     */
    TextInputEditText newPasswordInput, confirmPasswordInput, currentPasswordInput;

    // Save password change
    private void submitPasswordChange(){
        // Get form data
        String newPassword = Objects.requireNonNull(this.newPasswordInput.getText()).toString();
        // Climbs two parents to reach the enclosing TextInputLayout, since Material places an
        // inner frame between the layout and its edit text. The cast fails if the layout XML nests
        // these fields differently.
        TextInputLayout newPasswordLayout = (TextInputLayout) this.newPasswordInput.getParent().getParent();
        String confirmPassword = Objects.requireNonNull(this.confirmPasswordInput.getText()).toString();
        TextInputLayout confirmPasswordLayout = (TextInputLayout) this.confirmPasswordInput.getParent().getParent();
        String currentPassword = Objects.requireNonNull(this.currentPasswordInput.getText()).toString();
        TextInputLayout currentPasswordLayout = (TextInputLayout) this.currentPasswordInput.getParent().getParent();

        // Validate input
        newPasswordLayout.setErrorEnabled(false);
        confirmPasswordLayout.setErrorEnabled(false);
        currentPasswordLayout.setErrorEnabled(false);
        // All three error states were just cleared, so only the problems found in this attempt
        // stay visible.
        boolean isError = false;
        // The confirmation is compared only when the new password is long enough. A short password
        // with a wrong confirmation therefore shows just the length error.
        if(newPassword.length() < 6){
            newPasswordLayout.setError(getResources().getString(R.string.password_length_helper));
            newPasswordLayout.setErrorEnabled(true);
            isError = true;
        } else if(!confirmPassword.equals(newPassword)){
            confirmPasswordLayout.setError(getString(R.string.error_confirm_password));
            confirmPasswordLayout.setErrorEnabled(true);
            isError = true;
        }

        // These checks run independently, so several fields can show errors at once; the
        // same-password check may overwrite the length error on the new password field.
        if (currentPassword.length() < 6) {
            currentPasswordLayout.setError(getString(R.string.password_length_helper));
            currentPasswordLayout.setErrorEnabled(true);
            isError = true;
        }
        // Example: current and new password both set to "abc123" pass both length checks but fail
        // here, and the error is shown on the new password field.
        if (currentPassword.equals(newPassword)) {
            newPasswordLayout.setError(getString(R.string.error_password_same));
            newPasswordLayout.setErrorEnabled(true);
            isError = true;
        }

        // The request is sent only when every check passed.
        if (!isError) {

            // Show loading dialog
            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.loading));
            // The dialog cannot be cancelled, so it stays up until HttpRequester calls one of the
            // listener methods below.
            builder.setCancelable(false);
            final LoadingDialog loadingDialog = builder.build();
            loadingDialog.show();

            // Send data to server
            Map<String, String> params = appConfig.getAuthParams();
            // Only the new and current passwords are added to the auth parameters from appConfig.
            // The confirmation is checked on the device and never sent.
            params.put("new_password", newPassword);
            params.put("current_password", currentPassword);
            new HttpRequester(this)
                    .sendRequest(appConfig.buildApiUrl("change-password"), params, new HttpRequester.RequestListener() {
                        @Override
                        public void onError(String errorMessage) {
                            loadingDialog.dismiss();
                            // A null error text dismisses the loading dialog and shows nothing
                            // else.
                            if(errorMessage != null){
                                ErrorDialog.showErrorDialog(context, errorMessage, false);
                            }
                        }

                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismiss();
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                // getBoolean throws JSONException when success is missing or not
                                // boolean-like, and the catch below then shows the exception text.
                                // The same applies to a failure response without a message.
                                boolean success = jsonObject.getBoolean("success");
                                if(success){
                                    // Show success message
                                    CustomToast.makeToast(context, getString(R.string.password_change_ok), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                                    // Leaves the screen through the override below, so the exit
                                    // animation plays.
                                    onBackPressed();
                                }else{
                                    String message = jsonObject.getString("message");
                                    ErrorDialog.showErrorDialog(context, message, false);
                                }
                            }catch (JSONException ex){
                                ErrorDialog.showErrorDialog(context, ex.getMessage(), false);
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed(){
        // The exit animation is set after the superclass call so it applies to the finishing
        // transition.
        super.onBackPressed();
        // Add out transition animation
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set view content
        setContentView(R.layout.settings_password_activity);

        // Customize toolbar
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Set home button visible
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Add in transition animation
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        newPasswordInput = findViewById(R.id.password1);
        confirmPasswordInput = findViewById(R.id.password2);
        currentPasswordInput = findViewById(R.id.password3);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });

        // Opens com.w38s.PasswordActivity, a different class that shares this simple name, with
        // referrer set to change_password.
        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting forgot password activity
                Intent i = new Intent(context, com.w38s.PasswordActivity.class);
                i.putExtra("referrer", "change_password");
                startActivity(i);
            }
        });
    }
}
