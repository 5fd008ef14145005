/*
 * Changes the transaction PIN held on the server. It applies the same four-to-six-character check
 * as the app PIN screen, then posts the PIN under the key pin_sms to the change-pin API behind a
 * non-cancelable loading dialog. HttpRequester reports back through a listener: success shows a
 * toast and closes the screen, while a server message, a network error text or a JSON parsing
 * error each appears in an error dialog. The submit button is enabled only while at least four
 * characters are entered.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.hpulsa.android.R;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;
import com.w38s.BaseActivity;
import com.w38s.dialog.LoadingDialog;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PinTrxActivity extends BaseActivity {

    PassCodeView pinCodeView;

    // Save pin
    private void submitPin(){
        // Form validation
        String pin = pinCodeView.getPassCodeText();
        // A null or out-of-range PIN never reaches the server. For example, "12345" passes, while
        // "1234567" shows the error toast.
        if(pin != null && (pin.length() >= 4 && pin.length() <= 6)){
            // Ok pin
            // Show loading dialog
            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            final LoadingDialog loadingDialog = builder.build();
            loadingDialog.show();

            // Send data to server
            Map<String, String> params = appConfig.getAuthParams();
            // The PIN is sent under pin_sms, alongside the auth parameters supplied by appConfig.
            params.put("pin_sms", pin);
            new HttpRequester(this)
                    .sendRequest(appConfig.buildApiUrl("change-pin"), params, new HttpRequester.RequestListener() {
                        @Override
                        public void onError(String errorMessage) {
                            loadingDialog.dismiss();
                            // A null error text only dismisses the dialog and tells the user
                            // nothing.
                            if(errorMessage != null){
                                ErrorDialog.showErrorDialog(context, errorMessage, false);
                            }
                        }

                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismiss();
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing or non-boolean success field throws JSONException, and
                                // its message is shown instead.
                                boolean success = jsonObject.getBoolean("success");
                                if(success){
                                    // Show success message & close current activity
                                    CustomToast.makeToast(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                                    onBackPressed();
                                }else{
                                    // A failure response must carry a message. Without one,
                                    // getString throws and the catch shows the exception text.
                                    String message = jsonObject.getString("message");
                                    ErrorDialog.showErrorDialog(context, message, false);
                                }
                            }catch (JSONException ex){
                                ErrorDialog.showErrorDialog(context, ex.getMessage(), false);
                            }
                        }
                    });

        }else{
            // Error PIN
            CustomToast.makeToast(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            pinCodeView.setError(true);
        }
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
        // Set view content
        setContentView(R.layout.settings_pin_trx_activity);

        // Customize toolbar
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        // Set home button visible
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Add in transition animation
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        final MaterialButton button = findViewById(R.id.button);
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });

        // Pin view
        pinCodeView = findViewById(R.id.pass_code_view);
        pinCodeView.setTypeFace(getRegularTypeface());
        pinCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                // Runs on every change, so deleting characters below four disables the button
                // again.
                button.setEnabled(s.length() >= 4);
            }
        });
    }

}
