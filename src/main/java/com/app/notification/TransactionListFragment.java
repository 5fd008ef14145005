/*
 * Shows a paged list of transactions for one status and a set of filter values, both read from the
 * fragment arguments, with a shimmer placeholder while the first page loads. loadTransactions adds
 * the filter values, status and page to a shared params map, sends it to the "get" endpoint and
 * turns each result into a TransactionItem for the adapter. The RecyclerView scroll listener
 * raises page and calls loadTransactions when the last row shows and more pages remain, hiding the
 * activity's bottom navigation while that page loads. Swipe-to-refresh and the refresh button both
 * go through reload, which starts over with a new adapter. The loading flag stops scrolling and
 * reload from starting a second request.
 */
package com.app.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hpulsa.android.R;
import com.w38s.adapter.TransactionListAdapter;
import com.w38s.model.TransactionItem;
import com.w38s.model.Address;
import com.w38s.model.AppSettings;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListFragment extends Fragment
{
    /**
     * Inflated once; a later onCreateView returns it with all rows and paging state kept.
     */
    private View rootView;
    private AppSettings settings;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * Replaced, not cleared, by reload; a reply adds its rows to whatever adapter the field holds
     * when it arrives.
     */
    private TransactionListAdapter adapter;
    /**
     * Each of its values is sent as a request key only when non-empty.
     */
    private Address filter;
    /**
     * 1-based page last requested; the scroll listener raises it before the request, and onError
     * lowers it again for a failed later page.
     */
    private int page;
    /**
     * Page count from the last successful reply; it stays 0 until one arrives, which holds paging
     * back.
     */
    private int totalPages;
    private boolean loading;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Taken from settings once in onCreateView and reused for every load. The page key is
     * overwritten each time; filter and status do not change after onCreateView, so the other keys
     * are rewritten with the same values.
     */
    private Map<String, String> params;
    /**
     * Compared with "all" in loadTransactions; any other value is sent as the status key.
     */
    private String status;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Leaves the arguments unset; onCreateView reads them with requireArguments, which throws when
     * there are none.
     */
    public TransactionListFragment()
    {
    }

    /**
     * The status and filter go in the arguments, so a fragment that the system restores has them
     * too.
     */
    public TransactionListFragment(String status, Address filter)
    {
        Bundle args = new Bundle();
        args.putString("status", status);
        args.putSerializable("filter", filter);
        setArguments(args);
    }

    /**
     * Sends one request for the current page, which the caller sets first. onCreateView looks up
     * the views before the first call, because page 1 switches them to the shimmer state at once.
     */
    private void loadTransactions()
    {
        // Nothing is requested when getActivity() returns null.
        if (getActivity() == null) {
            return;
        }
        /* muat data transaksi */
        // Set for every load, the first page's too, so no refresh starts while it runs.
        loading = true;
        // Only the first page hides the list and shows the shimmer; later pages keep the list
        // visible and rely on the activity progress bar that the scroll listener shows.
        if (page == 1) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }
        // The filter getters are called without a null check, so filter and each of its values
        // must be non-null.
        if (!filter.getProduct().isEmpty()) {
            params.put("requests[transactions][produk]", filter.getProduct());
        }
        if (!filter.getSid().isEmpty()) {
            params.put("requests[transactions][sid]", filter.getSid());
        }
        if (!filter.getFromDate().isEmpty()) {
            params.put("requests[transactions][dari_tanggal]", filter.getFromDate());
        }
        if (!filter.getToDate().isEmpty()) {
            params.put("requests[transactions][ke_tanggal]", filter.getToDate());
        }
        if (!status.equals("all")) {
            params.put("requests[transactions][status]", status);
        }
        // Written on every call, replacing the previous page value in the shared map.
        params.put("requests[transactions][page]", String.valueOf(page));
        HttpRequester requester = new HttpRequester(getActivity());
        requester.sendRequest(settings.buildApiUrl("get"), params, new HttpRequester.RequestListener()
        {
            @Override
            public void onError(String response)
            {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // loading is cleared before the getActivity() check, so paging is not left blocked when the
                // callback returns early.
                loading = false;
                if (getActivity() == null) {
                    return;
                }
                // A failed first page shows the empty layout in place of the list.
                if (page == 1 && getContext() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                ErrorDialog.showErrorDialog(getContext(), response, false);
                // Undoes what the scroll listener did for a later page: the bottom navigation
                // slides back to 0 and the activity progress bar is hidden.
                if (page > 1) {
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    navigation.animate().translationY(0).
                        alpha(1.0f).
                        setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // The failed page is asked for again on the next scroll.
                    page--;
                }
            }

            @Override
            public void onSuccess(String response)
            {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                loading = false;
                if (getActivity() == null) {
                    return;
                }
                // Stopped on every successful reply, although it is only shown for page 1.
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                try {
                    JSONObject rsp = new JSONObject(response);
                    if (rsp.getBoolean("success")) {
                        JSONObject transactions = rsp.getJSONObject("transactions");
                        totalPages = transactions.getInt("pages");
                        JSONArray results = transactions.getJSONArray("results");
                        if (results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject jsonObject = results.getJSONObject(i);
                                TransactionItem transaction = new TransactionItem();
                                transaction.setId(jsonObject.getInt("id"));
                                // The row image comes from "image" when that key is present and
                                // non-empty; otherwise a path is built from the product id, so
                                // product id 12 gives buildUrl("/assets/12.png").
                                if (jsonObject.has("image")) {
                                    String image = jsonObject.getString("image");
                                    if (!image.isEmpty()) {
                                        transaction.setImage(image);
                                    } else {
                                        transaction.setImage(settings
                                            .buildUrl("/assets/" + jsonObject
                                                .getJSONObject("product")
                                                .getString("id") + ".png"));
                                    }
                                } else {
                                    transaction.setImage(settings
                                        .buildUrl("/assets/" + jsonObject
                                            .getJSONObject("product")
                                            .getString("id") + ".png"));
                                }
                                transaction.setProviderName(jsonObject.getJSONObject("provider").getString("name"));
                                transaction.setVoucherName(jsonObject.getJSONObject("voucher").getString("name"));
                                // Falls back to phone when customer_id is an empty string.
                                transaction.setCustomerId(!jsonObject.getString("customer_id").isEmpty() ? jsonObject.getString("customer_id") : jsonObject.getString("phone"));
                                transaction.setPriceStr(jsonObject.getString("price_str"));
                                transaction.setLabel(jsonObject.getString("status").toUpperCase());
                                transaction.setDate(jsonObject.getString("date"));
                                // When is_success is present, the other five flags must exist as
                                // well, and a missing one throws into the catch, where rows
                                // already added stay. Without is_success, all six flags are false.
                                if (jsonObject.has("is_success")) {
                                    transaction.setSuccess(jsonObject.getBoolean("is_success"));
                                    transaction.setInProcess(jsonObject.getBoolean("is_in_process"));
                                    transaction.setWaitingPayment(jsonObject.getBoolean("is_waiting_payment"));
                                    transaction.setRefund(jsonObject.getBoolean("is_refund"));
                                    transaction.setExpired(jsonObject.getBoolean("is_expired"));
                                    transaction.setCancel(jsonObject.getBoolean("is_cancel"));
                                } else {
                                    transaction.setSuccess(false);
                                    transaction.setInProcess(false);
                                    transaction.setWaitingPayment(false);
                                    transaction.setRefund(false);
                                    transaction.setExpired(false);
                                    transaction.setCancel(false);
                                }
                                adapter.addItem(transaction);
                            }
                            // An empty later page changes no visibility, while an empty first page
                            // shows the empty layout instead of the list.
                            if (page == 1) {
                                emptyLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else if (page == 1) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A reply with success false on the first page also swaps the list for the
                        // empty layout.
                        if (page == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        ErrorDialog.showErrorDialog(getContext(), rsp.getString("message"), true);
                    }
                }
                catch (JSONException e) {
                    if (page == 1 && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    ErrorDialog.showErrorDialog(getContext(), e.getMessage(), false);
                }
                // Runs after success and after both failure paths in this callback, restoring the
                // navigation and progress bar for any later page.
                if (page > 1) {
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    navigation.animate().translationY(0).
                        alpha(1.0f).
                        setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts over from page 1 with a new adapter, dropping all loaded rows. Not while a load
     * runs: its reply would add its rows to the new adapter.
     */
    private void reload()
    {
        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        /* muat ulang data transaksi */
        page = 1;
        loading = false;
        totalPages = 0;
        totalItemCount = 0;
        lastVisibleItem = 0;
        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // Started here, so loadTransactions finds it running and only makes it visible for page 1.
        shimmerLayout.startShimmer();
        // Built with the current show-images setting, so a changed setting applies from the next
        // reload.
        adapter = new TransactionListAdapter(settings.isShowImages());
        // The request goes out before the new adapter is attached; its rows land in the adapter
        // field once the reply comes.
        loadTransactions();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView != null) {
            return rootView;
        }
        // These defaults apply only on the first call; a cached rootView returns above with its
        // old state.
        page = 1;
        loading = false;
        totalPages = 0;
        totalItemCount = 0;
        lastVisibleItem = 0;
        rootView = inflater.inflate(R.layout.transactions_fragment, container, false);
        settings = AppSettings.getInstance(getContext());
        status = requireArguments().getString("status");
        filter = (Address) requireArguments().getSerializable("filter");
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        params = settings.getAuthParams();
        shimmerLayout = rootView.findViewById(R.id.shimmer);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyLayout = rootView.findViewById(R.id.layoutInfo);
        adapter = new TransactionListAdapter(settings.isShowImages());
        // Sent before the layout manager and scroll listener are set up; the reply only adds rows
        // to the adapter and changes visibility.
        loadTransactions();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // The steps below use views of the activity, so nothing happens when it is gone.
                if (getActivity() == null) {
                    return;
                }
                /* muat data berikutnya */
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Paging is blocked while refreshLayout.isRefreshing() is true, after the last page, or while
                // a load runs. page is advanced before the request (and stepped back on failure).
                if (!refreshLayout.isRefreshing() && page < totalPages && !loading && (totalItemCount <= lastVisibleItem + 1)) {
                    loading = true;
                    page++;
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    // Slides the bottom navigation down by its own height, out of view, until
                    // onSuccess or onError moves it back to 0.
                    navigation.animate().translationY(navigation.getHeight()).
                        alpha(1.0f).
                        setListener(null);
                    loadTransactions();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                /* muat ulang data transaksi */
                reload();
            }
        });
        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The indicator shows for button taps too. reload turns it off again when a load
                // is already running; otherwise it stays until the reply's callback clears it.
                refreshLayout.setRefreshing(true);
                reload();
            }
        });

        return rootView;
    }
}
