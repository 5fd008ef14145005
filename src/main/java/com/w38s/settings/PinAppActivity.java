/*
 * Sets a PIN for the app that is stored on the device. The save button turns on once four
 * characters are entered, and saving checks for a length of four to six before storing the PIN
 * through appConfig and closing the screen. An invalid entry shows an error toast and puts the
 * code view into its error state; no server call is made.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.hpulsa.android.R;
import com.app.network.CustomToast;
import com.w38s.BaseActivity;

import in.arjsna.passcodeview.PassCodeView;

public class PinAppActivity extends BaseActivity {

    PassCodeView pinCodeView;

    // Save pin
    private void savePin(){
        String pin = pinCodeView.getPassCodeText();
        // Example: "1234" and "123456" are accepted. A seven-character entry, if the view allows
        // one, is rejected here even though the button is enabled.
        if(pin != null && (pin.length() >= 4 && pin.length() <= 6)){

            appConfig.setPinApp(pin);
            CustomToast.makeToast(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
            // Closes through the override below, so the exit animation plays.
            onBackPressed();

        }else{// Error PIN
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
        setContentView(R.layout.settings_pin_app_activity);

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
        // The button starts disabled. The text listener below enables it at four or more
        // characters and disables it again when the entry drops below four.
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePin();
            }
        });

        // Pin view
        pinCodeView = findViewById(R.id.pass_code_view);
        pinCodeView.setTypeFace(getRegularTypeface());
        pinCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                button.setEnabled(s.length() >= 4);
            }
        });
    }

}
