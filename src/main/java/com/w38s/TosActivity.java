/*
 * Shows the terms of service, fetched from the API, inside a WebView. With non-empty content, it
 * wraps the HTML in a page that has a viewport tag and a stylesheet link and loads it. When the
 * page finishes, it slides the progress layout away and reveals the WebView. A request error or
 * empty content makes it open the terms page through appConfig and close itself. A server failure
 * or unreadable JSON shows an error dialog instead. Links tapped in the page are passed to
 * appConfig rather than followed inside the WebView.
 */
package com.w38s;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hpulsa.android.R;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_activity);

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

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing restarts the activity with its own intent, which sends the request
                // again.
                startActivity(getIntent());
                finish();
            }
        });

        final RelativeLayout progressLayout = findViewById(R.id.progressLayout);
        final WebView webView = findViewById(R.id.webView);

        Map<String, String> requestParams = appConfig.getAuthParams();
        // This asks the get endpoint for the tos section, which the success branch reads back
        // under the "tos" key.
        requestParams.put("requests[0]", "tos");
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("get"), requestParams, new HttpRequester.RequestListener() {
            @Override
            public void onError(String errorMessage) {
                // When the request fails, the activity hands over to the terms page built by
                // buildUrl and closes itself.
                appConfig.openUrl(appConfig.buildUrl("tos"));
                finish();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getBoolean("success")) {
                        String htmlContent = jsonResponse.getJSONObject("tos").getString("content");
                        // The literal text "null" also counts as missing, which is what a JSON
                        // null read with getString produces.
                        if (!htmlContent.isEmpty() && !htmlContent.equals("null")) {
                            // Set the WebViewClient that will receive various notifications and requests
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(final WebView view, String url) {
                                    // The layout slides down by its own height over 600 ms, and
                                    // the WebView becomes visible only when that animation ends.
                                    progressLayout.animate()
                                            .translationY(progressLayout.getHeight())
                                            .alpha(1.0f)
                                            .setDuration(600)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    webView.setVisibility(View.VISIBLE);
                                                    progressLayout.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }
                                            });
                                }

                                @SuppressWarnings("deprecation")
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true stops the WebView from loading the link
                                    // itself after openUrl has received it.
                                    appConfig.openUrl(url);
                                    return true;
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    // This callback also fires for sub-resources such as the
                                    // stylesheet, so any failed load hides the progress and shows
                                    // the connection error.
                                    progressLayout.setVisibility(View.GONE);
                                    ErrorDialog.showErrorDialog(context, getString(R.string.error_connecting), false);
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    // HTTP error statuses, including those of sub-resources, are
                                    // handled the same way as connection errors.
                                    progressLayout.setVisibility(View.GONE);
                                    ErrorDialog.showErrorDialog(context, getString(R.string.error_connecting), false);
                                }
                            });
                            webView.getSettings().setUserAgentString("WebView");

                            String htmlDocument = "<!DOCTYPE html><html><head>" +
                                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                                    "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" +
                                    "</head><body>" + htmlContent + "</body></html>";

                            // A null base URL means the HTML is given as a data string, not
                            // fetched, and relative links have no page address to resolve against.
                            webView.loadDataWithBaseURL(null, htmlDocument, "text/html", "UTF-8", null);
                        } else {
                            appConfig.openUrl(appConfig.buildUrl("tos"));
                            finish();
                        }
                    } else {
                        // When the server reports failure, its own message is shown; unlike the
                        // other error dialogs here, this one passes true.
                        progressLayout.setVisibility(View.GONE);
                        ErrorDialog.showErrorDialog(context, jsonResponse.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // A malformed response hides the progress and shows the parser's message.
                    progressLayout.setVisibility(View.GONE);
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }
}
