/*
 * Shows a paged list of notifications for one status filter inside a swipe-to-refresh scroll view,
 * fetching pages from the "get" API endpoint and appending each reply's rows to the adapter. Two
 * scroll listeners, one on the outer NestedScrollView and one on the RecyclerView, raise page and
 * call loadNotifications while more pages remain. The shared loading flag stops both listeners and
 * refresh from starting a second request. Tapping a row opens a detail dialog and, for an unread
 * row, calls markAsRead, which redraws the row once the reply confirms it. resetPaging restores
 * the counters before the first load and before each refresh.
 */
package com.app.notification;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hpulsa.android.R;
import com.w38s.adapter.NotificationAdapter;
import com.w38s.model.Store;
import com.w38s.model.AppSettings;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListFragment extends Fragment
{
    /**
     * Sent unchanged as the status filter on every page request. Kept in the arguments, so a
     * fragment that the system restores has it too.
     */
    private int status;
    /**
     * Inflated once and cached; a later onCreateView returns it unchanged, keeping the rows and
     * paging state instead of loading again.
     */
    private View rootView;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    /**
     * Created in the constructor, so it outlives the view and holds every row loaded so far across
     * pages; only refresh clears it.
     */
    private final NotificationAdapter adapter;
    private LinearLayoutManager layoutManager;
    private HttpRequester requester;
    /**
     * Obtained in onCreateView, once the fragment has a context.
     */
    private AppSettings settings;
    /**
     * 1-based number of the page last requested; a scroll listener raises it before the request,
     * and a failed later page lowers it again.
     */
    private int page;
    /**
     * Page count from the last successful reply; it stays 0 until then, so page < totalPages holds
     * paging back until the first page arrives.
     */
    private int totalPages;
    /**
     * True while a request is in flight, and from resetPaging until the first reply; both scroll
     * listeners and refresh check it.
     */
    private boolean loading;
    private int totalItemCount;
    /**
     * Rows allowed to remain below the last visible one when the outer scroll reaches the bottom;
     * resetPaging sets it to 1.
     */
    private int visibleThreshold;
    private int lastVisibleItem;

    public NotificationListFragment()
    {
        adapter = new NotificationAdapter();
        resetPaging();
    }

    /**
     * Calls this() first so the adapter and paging counters exist; status travels only through the
     * arguments and is read back in onCreateView.
     */
    public NotificationListFragment(int status)
    {
        this();
        Bundle args = new Bundle();
        args.putInt("status", status);
        setArguments(args);
    }

    /**
     * Requests the current page with the auth params plus status and page, then appends the parsed
     * rows to the adapter. The caller sets page and loading beforehand, and every callback path
     * ends by clearing loading and hiding the bottom progress bar.
     */
    private void loadNotifications()
    {
        /* muat daftar notifikasi */
        Map<String, String> params = settings.getAuthParams();
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));
        requester.sendRequest(settings.buildApiUrl("get"), params, new HttpRequester.RequestListener()
        {
            @Override
            public void onError(String response)
            {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // The first page stands in for the full-screen progressLayout, so that is hidden.
                // A later page is stepped back: a failed page 3 leaves page at 2, and the next
                // bottom scroll asks for 3 again.
                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page--;
                }
                ErrorDialog.showErrorDialog(getContext(), response, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response)
            {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject rsp = new JSONObject(response);
                    if (rsp.getBoolean("success")) {
                        // Read from every successful reply, so the scroll checks always compare
                        // against the latest count.
                        totalPages = rsp.getJSONObject("notifications").getInt("pages");
                        JSONArray results = rsp.getJSONObject("notifications").getJSONArray("results");
                        // Each field is read with a throwing getter; a missing key ends the loop
                        // in the catch below, and rows already added stay in the adapter.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject notification = results.getJSONObject(i);
                            Store store = new Store();
                            store.setId(notification.getInt("id"));
                            store.setTitle(notification.getString("title"));
                            store.setMessage(notification.getString("message"));
                            store.setLink(notification.getString("link"));
                            store.setRead(notification.getBoolean("is_already_read"));
                            store.setFeedback(notification.getBoolean("is_feedback"));
                            store.setForAdmin(notification.getBoolean("is_for_admin"));
                            store.setDate(notification.getString("date"));
                            adapter.add(store);
                        }
                        // The info layout is shown only for an empty first page; an empty later
                        // page leaves the list as it is.
                        if (page == 1 && results.length() == 0) {
                            rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // As in onError, a failed later page is asked for again on the next scroll.
                        if (page > 1) page--;
                        ErrorDialog.showErrorDialog(getContext(), rsp.getString("message"), false);
                    }
                }
                catch (JSONException e) {
                    if (page > 1) page--;
                    ErrorDialog.showErrorDialog(getContext(), e.getMessage(), false);
                }
                // Reached after success, server failure and parse failure alike, so paging is not
                // left blocked after any reply.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Marks one notification as read on the server, then redraws its row as read when position
     * still holds that notification; a refresh in between clears the adapter and loads the rows
     * anew.
     */
    private void markAsRead(final int position, int notificationId)
    {
        // No request is sent when getActivity() returns null.
        if (getActivity() == null) {
            return;
        }
        /* tandai sebagai sudah dibaca */
        AppSettings settings = AppSettings.getInstance(getContext());
        Map<String, String> params = settings.getAuthParams();
        params.put("id", String.valueOf(notificationId));
        HttpRequester requester = new HttpRequester(getActivity());
        requester.sendRequest(settings.buildApiUrl("notifications-mark-as-read"), params, new HttpRequester.RequestListener()
        {
            @Override
            public void onError(String response)
            {
            }

            @Override
            public void onSuccess(String response)
            {
                try {
                    JSONObject rsp = new JSONObject(response);
                    if (rsp.getBoolean("success") && position < adapter.getItemCount()
                            && adapter.getItem(position).getId() == notificationId) {
                        Store store = adapter.getItem(position);
                        store.setRead(true);
                        adapter.update(store, position);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Puts paging back to the first page. loading is set to true, so neither scroll listener
     * starts a load between this reset and the reply to the page-1 request that follows.
     */
    private void resetPaging()
    {
        page = 1;
        totalPages = 0;
        loading = true;
        totalItemCount = 0;
        visibleThreshold = 1;
        lastVisibleItem = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view kept from an earlier call is handed back as is, so listeners are not added twice
        // and no new first-page request is made.
        if (rootView != null) {
            return rootView;
        }
        // Requires the arguments set by the one-argument constructor; requireArguments throws when
        // the fragment has none.
        settings = AppSettings.getInstance(requireContext());
        requester = new HttpRequester(requireActivity());
        status = requireArguments().getInt("status");
        layoutManager = new LinearLayoutManager(requireContext());
        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new NotificationAdapter.NotificationClickListener() {
            @Override
            public void onItemClick(View v, final int position)
            {
                final Store store = adapter.getItem(position);
                /* tampilkan rincian notifikasi */
                ImageView imageView = layoutManager.findViewByPosition(position).findViewById(R.id.icon);
                View view = View.inflate(getContext(), R.layout.dialog_text, null);
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(imageView.getDrawable().getConstantState().newDrawable());
                ((TextView) view.findViewById(R.id.title)).setText(store.getTitle());
                ((TextView) view.findViewById(R.id.subtitle)).setText(store.getDate());
                ((TextView) view.findViewById(R.id.message)).setText(store.getMessage());
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(v.getContext());
                alertDialog.setView(view);
                alertDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alertDialog.setNegativeButton(R.string.goto_page, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        settings.openUrl(store.getLink());
                    }
                });
                alertDialog.create().show();
                // Only an unread row sends a request; the dialog is already showing and does not
                // wait for it.
                if (!store.isRead()) {
                    markAsRead(position, store.getId());
                }
            }
        });
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // diff is how far the outer view can scroll, and scrollY equal to it means the
                // bottom is reached; for example, content 2000 px tall in an 800 px viewport gives
                // diff 1200.
                View view = nestedScrollView.getChildAt(0);
                int diff = (view.getMeasuredHeight() - nestedScrollView.getMeasuredHeight());
                /* muat data berikutnya */
                if (scrollY == diff) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // With 20 rows and last visible position 19, 20 <= 19 + 1 holds and the next
                    // page loads. loading is set at once, so scroll events arriving before the
                    // posted task runs start nothing.
                    if (page < totalPages && !loading && (totalItemCount <= lastVisibleItem + visibleThreshold)) {
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Posting to progressBar lets the bar's new visibility be laid out before
                        // fullScroll, so the scroll takes the bar into view; page is raised only
                        // inside the task.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                page++;
                                loadNotifications();
                            }
                        });
                    }
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                /* muat data berikutnya */
                if (page < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            page++;
                            loadNotifications();
                        }
                    });
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                /* muat ulang daftar notifikasi */
                if (!loading) {
                    // Paging is reset and rows are cleared before the request, so the reply fills
                    // an empty list from page 1.
                    resetPaging();
                    adapter.clear();
                    rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                    loadNotifications();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // First page request; loading is already true from resetPaging.
        loadNotifications();
        return rootView;
    }
}
