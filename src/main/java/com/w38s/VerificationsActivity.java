/*
 * Shows whether the account's email and phone are verified, fetched from the "my_verification"
 * endpoint behind a loading dialog that cannot be cancelled. onCreate sets the two static row
 * titles and makes the first request, and onRestart repeats it so the rows are redrawn after a
 * verification screen closes. On success, showRow fills each row from its own object under
 * results.verifications, and the whole results object goes along as a string for the screen that
 * an unverified row opens. A reply with success false shows its message, and a parse failure or
 * network error shows its error text; every path dismisses the dialog first.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification overview: one row for the email and one for the phone, each verified or not. An
 * unverified row opens its verification screen with the "my_verification" results as JSON text.
 */
public class VerificationsActivity extends BaseActivity {

    private void loadVerifications() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog progressDialog = builder.build();
        progressDialog.show();
        // The request carries the stored auth params, and the listener runs after the dialog is
        // already showing, so each branch must dismiss it before showing anything else.
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("my_verification"), appConfig.getAuthParams(), new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    // getBoolean throws if "success" is missing or not a boolean, which ends in
                    // the JSONException branch below rather than in the else branch.
                    if (res.getBoolean("success")) {
                        JSONObject results = res.getJSONObject("results");
                        JSONObject verifications = results.getJSONObject("verifications");
                        // Email is filled before phone, so if the phone object is missing, the
                        // email row has already been updated when the exception reaches the catch.
                        showRow(R.id.emailRow, verifications.getJSONObject("email"),
                                EmailVerificationActivity.class, results.toString());
                        showRow(R.id.phoneRow, verifications.getJSONObject("phone"),
                                PhoneVerificationActivity.class, results.toString());
                    } else {
                        ErrorDialog.showErrorDialog(context, res.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }
        });
    }

    /**
     * item must hold a boolean "verified" and a string "data", or the JSONException goes up to
     * loadVerifications' catch; the icon's content description follows the same flag as the status
     * text, so the state is also announced, not only drawn.
     */
    private void showRow(int rowId, JSONObject item, final Class<?> target, final String data) throws JSONException {
        View row = findViewById(rowId);
        boolean verified = item.getBoolean("verified");
        ((TextView) row.findViewById(R.id.text)).setText(item.getString("data"));
        ((TextView) row.findViewById(R.id.status)).setText(verified ? R.string.verification_verified : R.string.verification_unverified);
        ImageView icon = row.findViewById(R.id.icon);
        icon.setImageResource(verified ? R.drawable.ic_check_black_24dp : R.drawable.ic_close_black_24dp);
        icon.setContentDescription(getString(verified ? R.string.verification_verified : R.string.verification_unverified));
        // The same row views are filled again on each reload, so a row that has become verified
        // must drop the listener set on an earlier pass; setOnClickListener makes a view
        // clickable, so clearing the listener alone would leave it clickable.
        if (verified) {
            row.setOnClickListener(null);
            row.setClickable(false);
        } else {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // data is captured when the row is bound, so the screen receives the results
                    // from the most recent load under "verification_data".
                    startActivity(new Intent(context, target).putExtra("verification_data", data));
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a verification screen: the state may have changed.
        loadVerifications();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifications_activity);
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
        ((TextView) findViewById(R.id.emailRow).findViewById(R.id.title)).setText(R.string.verification_email);
        ((TextView) findViewById(R.id.phoneRow).findViewById(R.id.title)).setText(R.string.verification_phone);
        // Only the titles are fixed; text, status and icon stay unset until this request answers,
        // and onRestart repeats it.
        loadVerifications();
    }
}
