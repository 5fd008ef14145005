/*
 * Fills a horizontal product section with the vouchers returned by the server; VoucherLoader runs
 * it after a short delay. It first replaces the shimmer placeholder with the list. It then parses
 * the response into Payment items added to the section's ProductListAdapter, and stores any
 * voucher descriptions in appConfig keyed by voucher id as a string. If either success flag is
 * false, or the JSON lacks a field read here, the whole section view is hidden instead.
 */
package com.w38s;

import android.view.View;

import com.w38s.model.Payment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VoucherLoadTask implements Runnable {
    public final VoucherLoader loader;
    public final String response;

    VoucherLoadTask(VoucherLoader loader, String response) {
        this.loader = loader;
        this.response = response;
    }

    @Override
    public void run() {
        // The placeholder is swapped before parsing, so the shimmer stops even when parsing then
        // fails and the section is hidden.
        this.loader.recyclerView.setVisibility(View.VISIBLE);
        this.loader.shimmerLayout.stopShimmer();
        this.loader.shimmerLayout.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(this.response);
            if (jsonObject.getBoolean("success") && jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                JSONArray jsonArray = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                Map<String, String> descriptions = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject voucher = jsonArray.getJSONObject(i);
                    if (voucher.has("description"))
                        descriptions.put(String.valueOf(voucher.getInt("id")), voucher.getString("description"));

                    Payment item = new Payment();
                    item.setId(voucher.getInt("id"));
                    item.setCode(voucher.getString("code"));
                    item.setName(voucher.getString("name"));
                    item.setImage(voucher.getString("image_thumbnail"));
                    item.setPrice(voucher.getInt("price"));
                    item.setPriceStr(voucher.getString("price_str"));
                    item.setShipping(voucher.getInt("shipping"));
                    item.setWeight(voucher.getInt("weight"));
                    item.setMinQty(voucher.getInt("min_qty"));
                    item.setMaxQty(voucher.getInt("max_qty"));
                    item.setProductId(voucher.getString("product_id"));
                    item.setProviderId(voucher.getJSONObject("provider").getInt("id"));
                    item.setProviderName(voucher.getJSONObject("provider").getString("name"));
                    // A JSONException on a later voucher leaves earlier ones in the adapter, but
                    // the catch hides the section anyway.
                    this.loader.adapter.addItem(item);
                }
                // For example, results with ids 3 and 9 where only 9 has a description save the
                // single entry "9".
                if (descriptions.size() > 0)
                    this.loader.activity.appConfig.saveVoucherDescriptions(descriptions);
                return;
            }
            // jika tidak ditemukan row yang cocok atau terjadi error ketika request
            this.loader.container.setVisibility(View.GONE);
        } catch (JSONException e) {
            this.loader.container.setVisibility(View.GONE);
        }
    }
}
