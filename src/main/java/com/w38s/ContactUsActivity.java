/*
 * Posts a typed message, optionally preceded by a transaction summary, to the feedback endpoint.
 * onCreate fills summary and the transaction card from the intent and wires the button to send.
 * send checks the text, applies the 120-second wait, shows a blocking progress dialog and posts.
 * The reply's success flag then decides between closing with a toast and showing an error dialog.
 * Apart from the input, send reads only summary, which onCreate sets before any click can happen.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.squareup.picasso.Picasso;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.Transaction;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to the shop, posted to "send-feedback". With the "transaction" extra (a Transaction
 * summary from TransactionDetailsActivity) the summary is shown and starts the message. Sending
 * is throttled to one message per 120 seconds, as the complaint forms are.
 */
public class ContactUsActivity extends BaseActivity {
    TextInputEditText messageInput;
    /**
     * Put before the typed message; empty without a transaction.
     */
    String summary = "";

    private void send() {
        // The input's grandparent is taken as its TextInputLayout, because the Material layout
        // nests the field inside a frame; any other nesting would make this cast fail.
        TextInputLayout layout = (TextInputLayout) messageInput.getParent().getParent();
        String message = messageInput.getText() == null ? "" : messageInput.getText().toString().trim();
        // Only the typed part is checked, and it must have at least five characters after
        // trimming, so four letters plus spaces still fail; the summary does not count.
        if (message.length() < 5) {
            layout.setError(getString(R.string.error_contact_us_message));
            return;
        }
        layout.setError(null);
        // Times are in whole seconds. With the last send saved at 1000, a send at 1100 is refused
        // (1000 > 980) and one at 1120 goes through (1000 > 1000 is false), so a full 120 seconds
        // must pass.
        if (appConfig.getLastSendFeedback() > System.currentTimeMillis() / 1000 - 120) {
            CustomToast.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, CustomToast.TYPE_WARNING).show();
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog progressDialog = builder.build();
        progressDialog.show();
        Map<String, String> params = appConfig.getAuthParams();
        // The summary already ends in a blank line, so the message reads as the transaction lines,
        // an empty line, then the typed text; invoice_id is always sent as 0 from this screen.
        params.put("message", summary + message);
        params.put("invoice_id", "0");
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("send-feedback"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        // The wait starts only after the server reports success, so a failed or
                        // rejected send can be retried at once.
                        appConfig.saveLastSendFeedback(System.currentTimeMillis() / 1000);
                        CustomToast.makeToast(context, res.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                        finish();
                    } else {
                        ErrorDialog.showErrorDialog(context, res.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or lacks success or message.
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
        setContentView(R.layout.contact_us_activity);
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

        messageInput = findViewById(R.id.message);
        Transaction transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        if (transaction != null) {
            String text = "Transaksi ID: " + transaction.getId()
                    + "\n" + transaction.getProductName() + " - " + transaction.getProviderName()
                    + "\n" + transaction.getVoucherName()
                    + "\nStatus: " + transaction.getStatus();
            // Kept apart from the displayed text so that the trailing blank line is added only to
            // what is sent.
            summary = text + "\n\n";
            ((TextView) findViewById(R.id.text)).setText(text);
            ImageView image = findViewById(R.id.image);
            // Without an image URL, the image view keeps whatever the layout gives it.
            if (transaction.getImage() != null && !transaction.getImage().isEmpty()) {
                Picasso.get().load(transaction.getImage()).placeholder(R.drawable.image_default)
                        .error(R.drawable.image_broken).into(image);
            }
            findViewById(R.id.transaction).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }
}
