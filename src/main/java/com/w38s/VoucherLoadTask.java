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
                    item.setAmount(voucher.getInt("id"));
                    item.setCardNumber(voucher.getString("code"));
                    item.setMethodName(voucher.getString("name"));
                    item.setStatus(voucher.getString("image_thumbnail"));
                    item.setFee(voucher.getInt("price"));
                    item.setReference(voucher.getString("price_str"));
                    item.setPoints(voucher.getInt("shipping"));
                    item.setDiscount(voucher.getInt("weight"));
                    item.setTax(voucher.getInt("min_qty"));
                    item.setTotal(voucher.getInt("max_qty"));
                    item.setCurrency(voucher.getString("product_id"));
                    item.setDecimals(voucher.getJSONObject("provider").getInt("id"));
                    item.setNote(voucher.getJSONObject("provider").getString("name"));
                    this.loader.adapter.addItem(item);
                }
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
