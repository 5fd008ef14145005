/*
 * Receives the answer to a horizontal product section's vouchers_by_id request. On error it stops
 * the shimmer and hides the section. On success it hands the body to a VoucherLoadTask that runs
 * 400 ms later. The fields hold that one section's views and adapter, and the task reads them.
 */
package com.w38s;

import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.adapter.ProductListAdapter;
import com.app.network.HttpRequester;

class VoucherLoader implements HttpRequester.RequestListener {
    final HomeActivity activity;
    final RecyclerView recyclerView;
    final ShimmerFrameLayout shimmerLayout;
    final ProductListAdapter adapter;
    final View container;

    VoucherLoader(HomeActivity homeActivity, RecyclerView recyclerView, ShimmerFrameLayout shimmerLayout,
                  ProductListAdapter adapter, View container) {
        this.activity = homeActivity;
        this.recyclerView = recyclerView;
        this.shimmerLayout = shimmerLayout;
        this.adapter = adapter;
        this.container = container;
    }

    @Override
    public void onError(String response) {
        shimmerLayout.stopShimmer();
        container.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(String response) {
        // new Handler() uses the calling thread's looper, so the task runs on that thread.
        new Handler().postDelayed(new VoucherLoadTask(this, response), 400);
    }
}
