/*
 * Shows testimonials in a list that loads from the API one page at a time. loadPage requests
 * currentPage and adds each result to the adapter. loadNextPage shows the bottom progress bar,
 * scrolls down and increments currentPage before calling loadPage. Two listeners can trigger the
 * next page: the scroll view reaching its bottom, and a list still too short to fill it. The
 * loading flag is set before each next-page request and cleared in both callbacks, which stops
 * either listener from starting a second request while one is pending, and totalPages from the
 * server ends the paging.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hpulsa.android.R;
import com.w38s.adapter.TestimonialAdapter;
import com.w38s.model.Courier;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialActivity extends BaseActivity {

    HttpRequester api;
    NestedScrollView scrollView;
    RecyclerView recyclerView;
    TestimonialAdapter adapter;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;

    /**
     * One-based page number. It is raised before each next-page request and lowered again when
     * that request fails.
     */
    int currentPage = 1;
    /**
     * Stays 0 until the first response arrives, so the check currentPage < totalPages (1 < 0)
     * blocks paging before page one loads.
     */
    int totalPages = 0;

    boolean loading = false;
    /**
     * For example, with 10 items loaded and the last visible position at 9, 10 <= 9 + 1 holds and
     * the next page is requested.
     */
    int loadThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    private void loadPage() {
        Map<String, String> requestParams = appConfig.getAuthParams();
        // Page numbers go in the auth parameters under requests[testimonial][page].
        requestParams.put("requests[testimonial][page]", String.valueOf(currentPage));
        api.sendRequest(appConfig.buildApiUrl("get"), requestParams, new HttpRequester.RequestListener() {
            @Override
            public void onError(String errorMessage) {
                // A failed first page hides the full-screen progress layout. A failed later page
                // rolls currentPage back, so a failure on page 3 leaves it at 2 and the next
                // trigger asks for page 3 again.
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    currentPage--;
                }

                ErrorDialog.showErrorDialog(context, errorMessage, false);

                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                // The full-screen progress layout covers only the first page; later pages use the
                // small progress bar.
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getBoolean("success")) {
                        // totalPages is refreshed from every successful response.
                        totalPages = jsonResponse.getJSONObject("testimonial").getInt("pages");

                        JSONArray testimonialArray = jsonResponse.getJSONObject("testimonial").getJSONArray("results");
                        JSONObject testimonialObject;
                        Courier testimonial;
                        for (int i = 0; i < testimonialArray.length(); i++) {
                            testimonialObject = testimonialArray.getJSONObject(i);
                            testimonial = new Courier();
                            // phone goes to name and date to id. The adapter reads them the same
                            // way.
                            testimonial.setUser(testimonialObject.getBoolean("is_user"));
                            testimonial.setUserName(testimonialObject.getString("name"));
                            testimonial.setName(testimonialObject.getString("phone"));
                            testimonial.setMessage(testimonialObject.getString("message"));
                            testimonial.setId(testimonialObject.getString("date"));
                            adapter.add(testimonial);
                        }
                    } else {
                        // Same rollback as onError, so a refused page can be requested again.
                        if (currentPage > 1) currentPage--;
                        ErrorDialog.showErrorDialog(context, jsonResponse.getString("message"), false);
                    }
                } catch (JSONException e) {
                    if (currentPage > 1) currentPage--;
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }

                // Clearing the flag on every path lets the listeners trigger the next page.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadNextPage() {
        progressBar.setVisibility(View.VISIBLE);
        // Posting runs the scroll after the bar has been made visible, so fullScroll takes the bar
        // into account; currentPage is raised only inside the runnable.
        progressBar.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                currentPage++;
                loadPage();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testimonial_activity);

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

        api = new HttpRequester(this);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing restarts the activity with its own intent, so the list and paging
                // state start from page one.
                startActivity(getIntent());
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new TestimonialAdapter();
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True only when the view is scrolled exactly to the bottom. For example, content
                // 2000 px tall in an 800 px view matches at scrollY 1200.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    if ((currentPage < totalPages) && !loading && (totalItemCount <= (lastVisibleItem + loadThreshold))) {
                        loading = true;
                        loadNextPage();
                    }
                }
            }
        });

        // Keeps loading pages while the list is still shorter than the visible area
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if ((currentPage < totalPages) && !loading && (recyclerView.getHeight() <= scrollView.getHeight())) {
                    loading = true;
                    loadNextPage();
                }
            }
        });

        // Page one is loaded directly. Neither listener can page until its response sets
        // totalPages.
        loadPage();
    }
}
