/*
 * Shows a paged list of blog posts, with their categories, fetched from the API's "get" endpoint
 * and appended to a RecyclerView inside a NestedScrollView. onCreate wires the views and listeners
 * and loads page one. The two scroll listeners then call loadNextPage, which raises the loading
 * flag, increments page and calls loadPosts. The callbacks of loadPosts clear that flag, and a
 * failed later page steps page back so the same page is asked for again.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;
import com.hpulsa.android.R;
import com.w38s.adapter.BlogAdapter;
import com.w38s.model.Order;
import com.w38s.model.Voucher;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends BaseActivity {

    RecyclerView recyclerView;
    BlogAdapter blogAdapter;
    HttpRequester apiClient;
    NestedScrollView nestedScrollView;
    ProgressBar progressBar;
    /**
     * page is the last requested page, counting from 1. totalPages stays 0 until a response
     * arrives, so the page < totalPages checks in both scroll listeners allow no next-page load
     * before the first page is parsed.
     */
    int page = 1, totalPages = 0, prefetchOffset = 1, totalItemCount = 0, lastVisible = 0;
    /**
     * Set by loadNextPage and cleared at the end of both callbacks, so only one next-page request
     * runs at a time.
     */
    boolean loading = false;

    // Load artikel
    private void loadPosts() {
        // Ambil parameter API
        Map<String, String> params = appConfig.getAuthParams();
        // Categories are requested only while the adapter holds none, so once they are set, later
        // pages ask for posts alone.
        if (blogAdapter.getCategories() == null) {
            params.put("requests[0]", "blog_category");
        }
        // Tambahkan halaman
        params.put("requests[blog][page]", String.valueOf(page));
        // Kirim request
        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String error) {
                // The full-screen progressLayout covers only the first load. For a later page, the
                // counter is stepped back so that the next bottom scroll repeats that page. A
                // failed first page stays at 1.
                if (page == 1) findViewById(R.id.progressLayout).setVisibility(View.GONE);
                else --page;
                ErrorDialog.showErrorDialog(context, error, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onSuccess(String body) {
                if (page == 1) findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.getBoolean("success")) {
                        // Tambahkan kategori
                        if (jsonObject.has("blog_category")) {
                            final ArrayList<Voucher> categories = new ArrayList<>();
                            JSONObject category = jsonObject.getJSONObject("blog_category");
                            JSONArray data = category.getJSONArray("results");
                            // Baca array
                            for (int i = 0; i < data.length(); i++) {
                                // Inisialisasi json object dan objek Voucher
                                JSONObject obj = data.getJSONObject(i);
                                Voucher cat = new Voucher();
                                cat.setId(obj.getInt("id"));
                                cat.setName(obj.getString("name"));
                                cat.setSlug(obj.getString("slug"));
                                cat.setTotalPosts(obj.getInt("total_posts"));
                                // Tambahkan ke array
                                categories.add(cat);
                            }
                            blogAdapter.setCategories(categories);
                        }
                        // Ambil total halaman
                        JSONObject blog = jsonObject.getJSONObject("blog");
                        // Read from every successful response, so the scroll listeners always
                        // compare page against the latest count.
                        totalPages = blog.getInt("pages");
                        // Baca array
                        JSONArray data = blog.getJSONArray("results");
                        // Baca array
                        for (int i = 0; i < data.length(); i++) {
                            // Inisialisasi json object dan objek Order
                            JSONObject obj = data.getJSONObject(i);
                            Order post = new Order();
                            post.setId(obj.getInt("id"));
                            post.setTitle(obj.getString("title"));
                            post.setContent(obj.getString("content"));
                            post.setSlug(obj.getString("slug"));
                            post.setAuthor(obj.getString("author"));
                            post.setThumbnail(obj.getString("thumbnail"));
                            JSONArray category = obj.getJSONArray("category");
                            ArrayList<String> categories = new ArrayList<>();
                            for (int x = 0; x < category.length(); x++) {
                                categories.add(category.getString(x));
                            }
                            post.setCategories(categories);
                            post.setTotalComments(obj.getInt("total_comments"));
                            post.setDate(obj.getString("date"));
                            // Tambahkan ke array utama
                            blogAdapter.addPost(post);
                        }
                    } else {
                        // A refused or unparsable later page undoes the increment from
                        // loadNextPage, the same as onError does.
                        if (page > 1) --page;
                        ErrorDialog.showErrorDialog(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Posts added before the bad field stay in the adapter.
                    if (page > 1) --page;
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
                // Reached after success, refusal and parse errors alike, so paging is reopened and
                // the bottom spinner is hidden in every case.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadNextPage() {
        // The flag is raised before the posted runnable runs, so scroll events that arrive in
        // between can't start a second request.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                // Scrolling to the bottom brings the newly shown progress bar into view. Only then
                // is page incremented, right before loadPosts reads it.
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                page++;
                loadPosts();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);
        // Toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Inisiasi http request
        apiClient = new HttpRequester(this);
        // SwipeRefresh
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Restarting with the same intent rebuilds the activity, so page, totalPages and the
        // adapter start over from page one.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Refresh activity
            startActivity(getIntent());
            finish();
        });
        // Scroll view
        nestedScrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressBar);
        // Inisialisasi recyclerview
        recyclerView = findViewById(R.id.recyclerView);
        // Inisialisasi LayoutManager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Inisialisasi adapter
        blogAdapter = new BlogAdapter();
        recyclerView.setAdapter(blogAdapter);
        // Scroll view listener
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True only when the view is scrolled fully down. For example, with a 3000 px
                // child and an 1800 px viewport, it fires at scrollY 1200. With prefetchOffset 1
                // and 20 items, the load starts once the last visible position is 19, since 20 <=
                // 19 + 1.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisible = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages && !loading && totalItemCount <= lastVisible + prefetchOffset) {
                        loadNextPage();
                    }
                }
            }
        });
        // Add onScrollListener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (page < totalPages && !loading) {
                    // Covers a list no taller than the scroll view. Such a list has no scroll
                    // range, so the bottom check above can't fire, and further pages are loaded
                    // from here instead.
                    if (recyclerView.getHeight() <= nestedScrollView.getHeight()) {
                        loadNextPage();
                    }
                }
            }
        });
        // Muat halaman pertama
        loadPosts();
    }
}
