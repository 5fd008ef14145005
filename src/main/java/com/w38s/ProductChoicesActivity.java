/*
 * Shows a paged list of vouchers chosen by id. The required "product" extra holds a list string of
 * ids and "title" names the toolbar. The ids are cut into pages of pageSize; each page is fetched
 * from the "get" endpoint as a comma-prefixed id filter, parsed into Payment objects and appended
 * to the adapter, and any descriptions are saved in settings. The next page loads when the
 * NestedScrollView reaches its bottom. The scroll listener and the request callbacks share
 * currentPage, lastIndex, batchCount and isLoading: the listener moves them forward and onError
 * rolls them back. Tapping an item opens its details. Buy opens a CheckoutDialog whose field icons
 * use the inherited contact picker, and a created transaction opens its details screen.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.w38s.adapter.VoucherListAdapter;
import com.app.util.CheckoutDialog;
import com.app.util.ErrorDialog;
import com.w38s.model.AppSettings;
import com.w38s.model.Payment;
import com.app.network.HttpRequester;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends ContactPickerActivity {
    Context activityContext;
    AppSettings appSettings;
    /**
     * Fixed-size list of id strings, parsed in onCreate; its order sets which ids fall on which
     * page.
     */
    List<String> productIds;
    /**
     * Number of ids put into the latest request, so that onError can move lastIndex back by
     * exactly that many.
     */
    int batchCount = 0;
    /**
     * Index of the last id sent in a request; 0 (or below zero after a rollback) makes the next
     * load start at index 0.
     */
    int lastIndex = 0;
    int pageSize = 10;
    VoucherListAdapter adapter;
    HttpRequester requester;
    /**
     * Starts at 1 for the initial load; the scroll listener raises it before each further load,
     * and onError lowers it again.
     */
    int currentPage = 1;
    int totalPages = 0;
    boolean isLoading = false;
    /**
     * How close, in items, the last visible item must be to the end of the list for the scroll
     * listener to load more.
     */
    int loadThreshold = 1;
    GridLayoutManager layoutManager;
    int totalItemCount = 0;
    int lastVisibleItem = 0;
    RecyclerView recyclerView;

    /**
     * Builds and sends one page. With 25 ids and pageSize 10, successive calls cover indexes 0-9,
     * 10-19 and 20-24, leaving lastIndex at 9, 19 and 24.
     */
    private void loadVouchers() {
        batchCount = 0;
        int listSize = productIds.size();

        // With no ids, nothing is requested and the first-page shimmer is left running.
        if (listSize == 0) {
            return;
        }

        int start = 0;
        if (lastIndex > 0) {
            start = lastIndex + 1;
        }

        // Collect the ids of the next page, each prefixed with a comma
        StringBuilder voucherFilterList = new StringBuilder();
        for (int i = start; i < (start + pageSize) && i < listSize && batchCount < pageSize; i++) {
            batchCount++;
            lastIndex = i;
            voucherFilterList.append(",").append(productIds.get(i));
        }

        // The id filter is added to a fresh set of auth params under the "vouchers_by_id" request
        // key, which the response also uses.
        Map<String, String> params = appSettings.getAuthParams();
        params.put("requests[vouchers_by_id][id]", voucherFilterList.toString());

        requester.sendRequest(appSettings.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    if (jsonObjectResponse.getBoolean("success")) {
                        // Two success flags are checked, one for the whole response and one for
                        // the "vouchers_by_id" part, and each failure shows its own message.
                        if (jsonObjectResponse.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray jsonArray = jsonObjectResponse.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject productObj = jsonArray.getJSONObject(index);

                                // Descriptions are keyed by the id as a string; only products that
                                // carry one are collected, and they are saved in a single call
                                // after the loop.
                                if(productObj.has("description")){
                                    descriptions.put(String.valueOf(productObj.getInt("id")), productObj.getString("description"));
                                }

                                // A missing or mistyped field throws JSONException and stops the
                                // loop, but products already added stay in the adapter.
                                Payment product = new Payment();
                                product.setId(productObj.getInt("id"));
                                product.setCode(productObj.getString("code"));
                                product.setName(productObj.getString("name"));
                                product.setImage(productObj.getString("image_thumbnail"));
                                product.setPrice(productObj.getInt("price"));
                                product.setPriceStr(productObj.getString("price_str"));
                                product.setShipping(productObj.getInt("shipping"));
                                product.setWeight(productObj.getInt("weight"));
                                product.setMinQty(productObj.getInt("min_qty"));
                                product.setMaxQty(productObj.getInt("max_qty"));
                                product.setProductId(productObj.getString("product_id"));
                                product.setProviderId(productObj.getJSONObject("provider").getInt("id"));
                                product.setProviderName(productObj.getJSONObject("provider").getString("name"));

                                adapter.add(product);
                            }
                            if(descriptions.size() > 0){
                                appSettings.saveVoucherDescriptions(descriptions);
                            }
                        } else {
                            ErrorDialog.showErrorDialog(activityContext, jsonObjectResponse.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        ErrorDialog.showErrorDialog(activityContext, jsonObjectResponse.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(activityContext, e.getMessage(), false);
                }
                // isLoading is cleared after any outcome, including parse errors, so a later
                // scroll can load again. The shimmer is hidden only after the first page, since it
                // only covers the initial load.
                isLoading = false;
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                // Rolls back the page so the same ids are sent next time. For example, a failed
                // second page leaves lastIndex 19 - 10 = 9, so the retry starts at 10 again. A
                // failed first page gives 9 - 10 = -1, so the retry starts at 0.
                lastIndex -= batchCount;
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                // Undoes the increment made by the scroll listener, so the next bottom scroll asks
                // for this page again.
                currentPage -= 1;
                ErrorDialog.showErrorDialog(activityContext, message, false);
                isLoading = false;
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; without either, the screen leaves before any layout is set.
        if (getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            onBackPressed();
            return;
        }

        setContentView(R.layout.product_choices_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The product extra is a list string such as "[1, 2, 3]"
        String productString = getIntent().getStringExtra("product");
        // The first and last characters are stripped and the rest is split on ", ". For example
        // "[1, 2, 3]" becomes ids "1", "2" and "3", while "[]" gives a single empty id rather than
        // an empty list.
        productString = productString.substring(1, productString.length() - 1);
        productIds = Arrays.asList(productString.split(", "));

        // Rounds up so a partial last page counts: 25 ids give ceil(2.5) = 3 pages, and 20 ids
        // give 2.
        totalPages = (int) Math.ceil((double) productIds.size() / pageSize);

        // The callbacks show their errors through activityContext, so it must be set before the
        // first loadVouchers call.
        activityContext = this;

        appSettings = AppSettings.getInstance(this);

        requester = new HttpRequester(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull to refresh relaunches this screen with the same intent and finishes this one, so
        // every paging field starts over from zero.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);

        recyclerView = findViewById(R.id.recyclerView);
        // The layout manager is stored in a field because the menu handlers replace it, and the
        // scroll listener must read the current one.
        layoutManager = appSettings.createLayoutManager(appSettings.isShowImages());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new VoucherListAdapter(activityContext);

        adapter.setOnItemClickListener(new VoucherListAdapter.ProductListClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(activityContext, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                final CheckoutDialog dialog = new CheckoutDialog(ProductChoicesActivity.this);
                dialog.setProduct(adapter.getItem(position));
                dialog.setPhoneNumber(null);
                dialog.setCustomerId(null);
                dialog.setOrderListener(new CheckoutDialog.OrderListener() {
                    @Override
                    public void onPhoneEndIconClick(TextInputEditText field) {
                        // Both icons take the same path: the tapped field is handed to
                        // setPhoneInput before contact access is requested.
                        setPhoneInput(field);
                        requestContactAccess();
                    }

                    @Override
                    public void onCustomerIdEndIconClick(TextInputEditText field) {
                        setPhoneInput(field);
                        requestContactAccess();
                    }

                    @Override
                    public void onMessage(String message) {
                        ErrorDialog.showErrorDialog(activityContext, message, false);
                    }

                    @Override
                    public void onTransactionCreated(int transactionId) {
                        // A created transaction opens its details screen and closes this list.
                        Intent intent = new Intent(activityContext, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
            }
        });

        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Load the next page once the view is scrolled to the bottom
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // For example, with 10 items loaded, the last visible position 9 and
                    // loadThreshold 1, 10 <= 10 passes, so if no load is running and pages remain,
                    // the next one is requested.
                    if (!isLoading && currentPage < totalPages && (totalItemCount <= (lastVisibleItem + loadThreshold))) {
                        // The flag and page number move forward before the request starts, so
                        // repeated scroll events at the bottom do not send the same page twice.
                        isLoading = true;
                        currentPage++;
                        ProgressBar progressBar = findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.VISIBLE);
                        // The scroll to the bottom is posted so that it runs after the progress bar
                        // has become visible.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        loadVouchers();
                    }
                }
            }
        });

        // The initial load runs with currentPage 1, so its callback hides the shimmer.
        loadVouchers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The two items are added only when the setting allows toggling, and exactly one of them
        // is visible, matching whether images are shown now.
        if (appSettings.isShowHideImage()) {
            MenuItem showItem = menu.add(getString(R.string.show_images));
            showItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem hideItem = menu.add(getString(R.string.hide_images));
            hideItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            if (appSettings.isShowImages()) {
                showItem.setVisible(false);
            } else {
                hideItem.setVisible(false);
            }
            showItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The choice is saved and a matching layout manager replaces the old one, so
                    // images stay on for later screens and for the scroll listener's item counts.
                    appSettings.setShowImages(true);
                    layoutManager = appSettings.createLayoutManager(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(true);
                    hideItem.setVisible(true);
                    showItem.setVisible(false);
                    return true;
                }
            });
            hideItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The same steps as showing images, with images turned off and the visible
                    // item swapped the other way.
                    appSettings.setShowImages(false);
                    layoutManager = appSettings.createLayoutManager(false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(false);
                    showItem.setVisible(true);
                    hideItem.setVisible(false);
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
