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

    VoucherLoadTask(VoucherLoader voucherLoader, String response) {
        this.loader = voucherLoader;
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
                Map<String, String> hashMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    if (jsonObj.has("description"))
                        hashMap.put(String.valueOf(jsonObj.getInt("id")), jsonObj.getString("description"));

                    Payment item = new Payment();
                    item.setId(jsonObj.getInt("id"));
                    item.setCode(jsonObj.getString("code"));
                    item.setName(jsonObj.getString("name"));
                    item.setImage(jsonObj.getString("image_thumbnail"));
                    item.setPrice(jsonObj.getInt("price"));
                    item.setPriceStr(jsonObj.getString("price_str"));
                    item.setShipping(jsonObj.getInt("shipping"));
                    item.setWeight(jsonObj.getInt("weight"));
                    item.setMinQty(jsonObj.getInt("min_qty"));
                    item.setMaxQty(jsonObj.getInt("max_qty"));
                    item.setProductId(jsonObj.getString("product_id"));
                    item.setProviderId(jsonObj.getJSONObject("provider").getInt("id"));
                    item.setProviderName(jsonObj.getJSONObject("provider").getString("name"));
                    this.loader.adapter.addItem(item);
                }
                if (hashMap.size() > 0)
                    this.loader.activity.appConfig.saveVoucherDescriptions(hashMap);
                return;
            }
            // jika tidak ditemukan row yang cocok atau terjadi error ketika request
            this.loader.container.setVisibility(View.GONE);
        } catch (JSONException jSONException) {
            this.loader.container.setVisibility(View.GONE);
        }
    }
}
