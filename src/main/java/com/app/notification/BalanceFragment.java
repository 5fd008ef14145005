/*
 * Shows one type of balance history as a paged list inside a host screen. onCreateView reads the
 * type and date filter from the arguments, builds the list and loads page 1. loadHistory posts a
 * "get" request for the current page, and its reply appends rows to the shared rows list and tells
 * the adapter. The scroll listener raises page and loads again while the list cannot scroll
 * further and pages remain. A pull to refresh empties the rows and starts again from page 1, and
 * the loading flag stops both from starting a second request while one is out.
 */
package com.app.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hpulsa.android.R;
import com.w38s.model.AppSettings;
import com.w38s.model.LoginCredentials;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One BalanceActivity tab: the balance history of one type ("all", "debet" or "kredit"), paged from
 * the "get" section balance_history and limited to the date range held by the shared filter
 * (from date and to date, both dd-MM-yyyy). The next page loads when the list is
 * scrolled to its end.
 */
public class BalanceFragment extends Fragment {
    /**
     * Read from the arguments in onCreateView and sent as the history type; null until then.
     */
    private String type;
    /**
     * Only its from and to dates are read, and an empty date leaves that bound out of the request.
     */
    private LoginCredentials dateFilter;
    /**
     * One row each: description, amount, date, balance after.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Binds the rows list directly, and each page is announced as an inserted range so rows
     * already shown are not rebound.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.balance_list, parent, false);
            // The anonymous holder only carries the item view; binding looks up each text view by
            // id again.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String[] row = rows.get(position);
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.description)).setText(row[0]);
            ((TextView) view.findViewById(R.id.amount)).setText(row[1]);
            ((TextView) view.findViewById(R.id.date)).setText(row[2]);
            ((TextView) view.findViewById(R.id.balance)).setText(getString(R.string.balance_after).replace("{BALANCE}", row[3]));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    };
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * 1-based number of the last page asked for. totalPages holds the server's "pages" count and
     * stays 0 until the first reply, so no scroll load starts before page 1 is in.
     */
    private int page = 1;
    private int totalPages = 0;
    /**
     * True from loadHistory until loadDone; the scroll and refresh listeners check it so they
     * start no second request while one is out.
     */
    private boolean loading = false;

    public BalanceFragment() {
    }

    /**
     * The type and the filter go in the arguments, so a fragment that the system restores has them
     * too.
     */
    public BalanceFragment(String type, LoginCredentials dateFilter) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putSerializable("filter", dateFilter);
        setArguments(args);
    }

    private void loadHistory() {
        // Detached, there is no activity to build the settings or the request from, and loading
        // stays false.
        if (getActivity() == null) return;
        loading = true;
        final AppSettings settings = AppSettings.getInstance(getActivity());
        Map<String, String> params = settings.getAuthParams();
        params.put("requests[balance_history][type]", type);
        params.put("requests[balance_history][page]", String.valueOf(page));
        if (!dateFilter.getFromDate().isEmpty()) params.put("requests[balance_history][from_date]", dateFilter.getFromDate());
        if (!dateFilter.getToDate().isEmpty()) params.put("requests[balance_history][to_date]", dateFilter.getToDate());
        new HttpRequester(getActivity()).sendRequest(settings.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                // Runs before the detach check, so the spinners and the loading flag reset even
                // when the reply arrives after the activity is gone.
                loadDone();
                if (getActivity() == null) return;
                try {
                    JSONObject res = new JSONObject(response);
                    // A failed batch carries its message at the top level, a failed section inside it.
                    JSONObject history = res.getBoolean("success") ? res.getJSONObject("balance_history") : res;
                    if (history.getBoolean("success")) {
                        // pages is read again on every reply, so the latest total bounds the next
                        // scroll load.
                        totalPages = history.getInt("pages");
                        JSONArray results = history.getJSONArray("results");
                        // Rows from earlier pages stay, and start is where this page begins: with
                        // 20 rows held and 10 new ones, positions 20 to 29 are announced.
                        int start = rows.size();
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.getJSONObject(i);
                            rows.add(new String[]{item.getString("description"), item.getString("amount_str"),
                                    item.getString("date"), item.getString("balance_str")});
                        }
                        adapter.notifyItemRangeInserted(start, results.length());
                        // The info layout shows only when no row at all is held, so an empty later
                        // page does not bring it up.
                        rootView.findViewById(R.id.layoutInfo).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ErrorDialog.showErrorDialog(getActivity(), history.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks a field is shown as a local error, with
                    // the parser's message.
                    ErrorDialog.showErrorDialog(getActivity(), e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                loadDone();
                // The same page is asked for again on the next scroll.
                if (page > 1) page--;
                if (getActivity() != null) ErrorDialog.showErrorDialog(getActivity(), message, false);
            }
        });
    }

    /**
     * Also hides progressLayout, the first-load cover. It stays hidden for later pages, since only
     * progressBar is shown again on scroll.
     */
    private void loadDone() {
        loading = false;
        refreshLayout.setRefreshing(false);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept so the loaded pages survive the pager dropping it.
        if (rootView != null) return rootView;
        // Reached only on the first call, so the arguments are read once.
        type = requireArguments().getString("type");
        dateFilter = (LoginCredentials) requireArguments().getSerializable("filter");
        rootView = inflater.inflate(R.layout.balance_fragment, container, false);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Also called after each layout, so a first page shorter than the screen pulls the
                // next one too.
                if (!loading && page < totalPages && !view.canScrollVertically(1)) {
                    // page is raised before the request; onError lowers it again if that page
                    // fails.
                    page++;
                    rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    loadHistory();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a page is loading, the pull is dropped and its spinner stopped, so the
                // rows are not cleared under a reply that would then append to them.
                if (loading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                page = 1;
                // totalPages at 0 blocks scroll loads until the fresh page 1 answers.
                totalPages = 0;
                rows.clear();
                adapter.notifyDataSetChanged();
                rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                loadHistory();
            }
        });
        // First load; loadDone hides the progress layout when it answers.
        loadHistory();
        return rootView;
    }
}
