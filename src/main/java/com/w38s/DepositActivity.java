/*
 * Lets a signed-in user request a deposit. onCreate sends users without a token or username to
 * login, then fills the payment dropdown from the cached methods, skipping disabled ones. Picking
 * an entry stores its id in paymentId, which submit reads together with the amount. submit checks
 * both fields, shows a blocking progress dialog and posts; on success it opens the new deposit's
 * details and closes this form.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.Filter;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New deposit (balance top-up): an amount and one of the cached payment methods that are not
 * disabled are posted to "deposit"; the created deposit opens in DepositDetailsActivity.
 */
public class DepositActivity extends BaseActivity {
    TextInputEditText amountInput;
    AutoCompleteTextView paymentInput;
    /**
     * Payment methods offered, as AppSettings.getPayments gives them.
     */
    final ArrayList<Filter> payments = new ArrayList<>();
    /**
     * Set only by choosing from the dropdown; typing a name leaves it null, and submit then
     * refuses to post.
     */
    String paymentId;

    private void submit() {
        TextInputLayout amountLayout = (TextInputLayout) amountInput.getParent().getParent();
        TextInputLayout paymentLayout = (TextInputLayout) paymentInput.getParent().getParent();
        String amount = amountInput.getText() == null ? "" : amountInput.getText().toString().trim();
        // Both errors are set before returning, so an empty amount and a missing method show
        // together; each error is cleared when its field is valid.
        amountLayout.setError(amount.isEmpty() ? getString(R.string.error_deposit_amount) : null);
        paymentLayout.setError(paymentId == null ? getString(R.string.error_deposit_payment) : null);
        // The amount is sent as typed after trimming; no numeric check is made here.
        if (amount.isEmpty() || paymentId == null) return;

        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog progressDialog = builder.build();
        progressDialog.show();
        Map<String, String> params = appConfig.getAuthParams();
        params.put("amount", amount);
        params.put("payment", paymentId);
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("deposit"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        CustomToast.makeToast(context, res.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        // The new deposit's id is read from results.id. Finishing this form keeps
                        // Back from returning to a request that was already submitted.
                        startActivity(new Intent(context, DepositDetailsActivity.class)
                                .putExtra("id", res.getJSONObject("results").getInt("id")));
                        finish();
                    } else {
                        ErrorDialog.showErrorDialog(context, res.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // Also reached when success is true but results.id is missing, after the
                    // success toast has already shown.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish is called before the login screen starts, and return skips the layout, so nothing
        // below runs without a session.
        if (appConfig.getToken().isEmpty() || appConfig.getUsername().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        setContentView(R.layout.deposit_activity);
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

        amountInput = findViewById(R.id.amount);
        paymentInput = findViewById(R.id.payment);
        ArrayList<String> names = new ArrayList<>();
        for (Filter payment : appConfig.getPayments()) {
            if (!payment.isDisabled()) {
                // payments and names are filled in the same loop, so a dropdown position indexes
                // the matching method in payments.
                payments.add(payment);
                names.add(payment.getName());
            }
        }
        paymentInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        paymentInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                paymentId = payments.get(position).getId();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }
}
