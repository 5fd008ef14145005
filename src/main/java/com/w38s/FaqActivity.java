/*
 * Fetches FAQ entries from the generic get endpoint once on creation and shows them as an
 * expandable list, each entry built from its id, title and content.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.hpulsa.android.R;
import com.w38s.adapter.FaqAdapter;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.Faq;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);

        // Initiate Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only the up arrow is shown here; no navigation listener is set on the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loadFaqs();
    }

    private void loadFaqs() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        // The dialog cannot be cancelled; each callback dismisses it first.
        final LoadingDialog progressDialog = builder.build();
        progressDialog.show();

        Map<String, String> params = appConfig.getAuthParams();
        // requests[0]=faqs asks the get endpoint for the faqs section, which the reply carries
        // under faqs.results.
        params.put("requests[0]", "faqs");

        HttpRequester api = new HttpRequester(this);
        api.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                showMessage(message, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        ArrayList<Faq> items = new ArrayList<>();
                        // Every entry needs id, title and content; one missing key throws, and
                        // then no list is shown at all.
                        JSONArray results = res.getJSONObject("faqs").getJSONArray("results");
                        // Entries keep the server's order.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.getJSONObject(i);
                            Faq faq = new Faq();
                            faq.setId(item.getInt("id"));
                            faq.setTitle(item.getString("title"));
                            faq.setContent(item.getString("content"));
                            items.add(faq);
                        }

                        // The adapter is set only on success, so on any failure the list stays
                        // empty.
                        FaqAdapter adapter = new FaqAdapter(items);
                        ExpandableListView expandableListView = findViewById(R.id.expandableListView);
                        expandableListView.setAdapter(adapter);
                    } else {
                        // A server-side refusal passes true as the dialog flag, while transport
                        // and parse errors pass false.
                        showMessage(res.getString("message"), true);
                    }
                } catch (JSONException exception) {
                    showMessage(exception.getMessage(), false);
                }
            }
        });
    }

    /**
     * Forwards to ErrorDialog with the flag unchanged.
     */
    private void showMessage(String message, boolean isError) {
        ErrorDialog.showErrorDialog(context, message, isError);
    }
}
