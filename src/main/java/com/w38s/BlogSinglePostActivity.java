/*
 * Loads one blog post by slug or id and shows it. onCreate falls back to the post list when
 * neither is given. Otherwise it sets up the toolbar and a WebView that hands every link to
 * openUrl, then posts a "get" request. The reply fills the title and subtitle and wraps the
 * content in a small HTML page.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.hpulsa.android.R;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One blog post, chosen by the "slug" (String) or "id" (int) extra and read from the "get"
 * section blog_post: title, author and date, and the HTML content in a WebView. Links in the
 * content open through AppSettings.openUrl.
 */
public class BlogSinglePostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A slug, when given, wins over the id, and id 0 counts as none.
        String slug = getIntent().getStringExtra("slug");
        int id = getIntent().getIntExtra("id", 0);
        // "/blog/" with no slug: the post list.
        if ((slug == null || slug.isEmpty()) && id == 0) {
            startActivity(new Intent(this, BlogActivity.class));
            // finish right after starting the list keeps this empty screen out of the back stack.
            finish();
            return;
        }
        setContentView(R.layout.blog_single_post_activity);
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

        final WebView webView = findViewById(R.id.webView);
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the link itself. Only the String
                // overload is overridden, which the newer request overload calls by default.
                appConfig.openUrl(url);
                return true;
            }
        });

        Map<String, String> params = appConfig.getAuthParams();
        if (slug != null && !slug.isEmpty()) {
            params.put("requests[blog_post][slug]", slug);
        } else {
            params.put("requests[blog_post][id]", String.valueOf(id));
        }
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                // The progress cover hides on any reply, success or not.
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject res = new JSONObject(response);
                    // A failed batch carries its message at the top level, a failed section inside it.
                    JSONObject post = res.getBoolean("success") ? res.getJSONObject("blog_post") : res;
                    if (post.getBoolean("success")) {
                        JSONObject results = post.getJSONObject("results");
                        ((TextView) findViewById(R.id.title)).setText(results.getString("title"));
                        ((TextView) findViewById(R.id.subtitle)).setText(results.getString("author") + " \u2022 " + results.getString("date"));
                        // The viewport and style fit the content to the screen width: no body
                        // margin, and images scaled down to at most the view width, keeping their
                        // ratio.
                        String html = "<!DOCTYPE html><html><head>"
                                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>"
                                + "<style>body{margin:0}img{max-width:100%;height:auto}</style>"
                                + "</head><body>" + results.getString("content") + "</body></html>";
                        // The site root as base URL lets relative links and image paths in the
                        // content resolve against the site.
                        webView.loadDataWithBaseURL(appConfig.buildUrl("/"), html, "text/html", "UTF-8", null);
                    } else {
                        ErrorDialog.showErrorDialog(context, post.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
                ErrorDialog.showErrorDialog(context, message, false);
            }
        });
    }
}
