/*
 * Shows a settings menu for the account passed in the "account" extra and opens the matching
 * sub-screen when an item is chosen. onCreate closes the screen if that extra is missing.
 * actionSetting picks the target activity by comparing the item's title with localized strings,
 * and passes the account only to the security screen.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.hpulsa.android.R;
import com.w38s.model.Account;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.PrintReceiptActivity;
import com.w38s.settings.SecurityActivity;

public class SettingsActivity extends BaseActivity {
    Account account;

    /**
     * Routing depends on the displayed title text, so changing a string resource or an item title
     * changes which screen opens. A title that matches none of the five strings does nothing.
     */
    public void actionSetting(MenuItem item) {
        String title = item.getTitle().toString();
        Intent intent;

        if (title.equals(getResources().getString(R.string.password))) {
            intent = new Intent(getApplicationContext(), PasswordActivity.class);
        } else if (title.equals(getResources().getString(R.string.pin_trx))) {
            intent = new Intent(getApplicationContext(), PinTrxActivity.class);
        } else if (title.equals(getResources().getString(R.string.pin_app))) {
            intent = new Intent(getApplicationContext(), PinAppActivity.class);
        } else if (title.equals(getResources().getString(R.string.print_receipt))) {
            intent = new Intent(getApplicationContext(), PrintReceiptActivity.class);
        } else if (!title.equals(getResources().getString(R.string.security))) {
            return;
        } else {
            // Only the security screen receives the account.
            intent = new Intent(getApplicationContext(), SecurityActivity.class).putExtra("account", this.account);
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account the screen closes at once, before any layout is set.
        if (getIntent().getSerializableExtra("account") == null) {
            onBackPressed();
            return;
        }
        this.account = (Account) getIntent().getSerializableExtra("account");
        setContentView(R.layout.settings_activity);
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
        // Entering uses the left-side animations; back uses the right-side ones.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // Every item of the navigation menu gets the bold font; the menu XML routes each click to
        // actionSetting.
        Menu menu = ((NavigationView) findViewById(R.id.menu)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            applyBoldFont(menu.getItem(i));
        }
    }
}
