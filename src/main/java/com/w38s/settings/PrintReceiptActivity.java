/*
 * Edits the receipt printing preferences: paper size, header text, footer text and whether the
 * form is shown. onCreate loads them from appConfig's shared preferences, and saving writes all
 * four back in one editor batch before closing the screen. The paper size field is a free-text
 * input with a dropdown of sizes from appConfig.getPrinterSizes(), so a size outside that list can
 * also be typed and saved.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.app.network.CustomToast;
import com.w38s.BaseActivity;

public class PrintReceiptActivity extends BaseActivity {

    AutoCompleteTextView paperSizeInput;
    TextInputEditText headerInput, footerInput;
    MaterialCheckBox showFormCheckBox;

    // Save receipt settings
    private void saveReceiptSettings(){

        // Form values with defaults
        String header = "", footer = "", size = "58mm";
        // An empty field falls back to its default: "" for header and footer, "58mm" for size. For
        // example, clearing the size field saves "58mm" again.
        if(headerInput.getText() != null && headerInput.getText().length() > 0){
            header = headerInput.getText().toString();
        }
        if(footerInput.getText() != null && footerInput.getText().length() > 0){
            footer = footerInput.getText().toString();
        }
        if(paperSizeInput.getText() != null && paperSizeInput.getText().length() > 0){
            size = paperSizeInput.getText().toString();
        }
        // save data to shared preferences
        appConfig.getPreferences().edit()
                .putString("print_size", size)
                .putString("print_header", header)
                .putString("print_footer", footer)
                .putBoolean("print_show_form", showFormCheckBox.isChecked())
                .apply();

        // Show success message & close current activity
        CustomToast.makeToast(this, getString(R.string.change_saved), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
        // apply() writes in the background, so the toast and the closing of the screen do not wait
        // for the write to finish.
        onBackPressed();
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
        // Add in transition animation
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // Set view content
        setContentView(R.layout.activity_print_receipt);

        // Customize toolbar
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Set go back button visible
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Loading uses the same defaults that saveReceiptSettings falls back to, so an unsaved
        // setting shows the value that would be stored.
        paperSizeInput = findViewById(R.id.paperSize);
        headerInput = findViewById(R.id.header);
        footerInput = findViewById(R.id.footer);
        showFormCheckBox = findViewById(R.id.checkbox);

        // Default value
        paperSizeInput.setText(appConfig.getPreferences().getString("print_size", "58mm"));
        headerInput.setText(appConfig.getPreferences().getString("print_header", ""));
        footerInput.setText(appConfig.getPreferences().getString("print_footer", ""));
        // The show-form option is checked by default when it has never been saved.
        showFormCheckBox.setChecked(appConfig.getPreferences().getBoolean("print_show_form", true));

        // Printer sizes
        paperSizeInput.setAdapter(new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, appConfig.getPrinterSizes()));
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReceiptSettings();
            }
        });
    }

}
