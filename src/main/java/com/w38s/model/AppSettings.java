/*
 * Keeps one process-wide AppSettings over the default SharedPreferences, holding login data,
 * display flags and server data that is stored as JSON strings and parsed back into model objects
 * on each read. Username, token, PIN, validators and host are cached in fields after their first
 * read. The setters write both the field and the preference, so the cache and the stored value
 * stay in step. Products also go into a map, which saveProducts and clearProducts empty. URL
 * helpers join paths onto the base URL, and openUrl sends links on the base host to
 * WebViewActivity and all other links to an ACTION_VIEW intent.
 */
package com.w38s.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.w38s.WebViewActivity;
import com.app.network.AesDecryptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and cached server data, kept in the default SharedPreferences, and the
 * server URLs built from them.
 */
public class AppSettings {

    /**
     * Created lazily by getInstance and never reset, so the Context passed on the first call is
     * the one used by every later call, including for starting activities.
     */
    private static AppSettings instance = null;
    private static final Object lock = new Object();

    /**
     * Every persisted value lives here. Edits use apply, which updates the in-memory preferences
     * at once and writes to disk in the background, so a read right after a save sees the new
     * value.
     */
    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Maps product id to ProductDetail. getProduct fills it on a miss, and saveProducts and
     * clearProducts empty it so entries from an older product list are not served.
     */
    private final HashMap<String, ProductDetail> productCache;
    /**
     * For username, token and pinApp, null means not read yet. Their getters load the preference
     * once and then return the field, so changes made directly through getPreferences are not seen
     * once a value is cached.
     */
    private String username;
    private String token;
    /**
     * Parsed form of the "validators" preference. clearValidators sets it back to null so the next
     * getValidators parses again.
     */
    private JSONArray validators;
    private String pinApp;
    private String host;

    /**
     * usage:
     *  AppSettings.getInstance(getContext()).getXXX and saveXXX
     *
     * @param context
     */
    private AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        productCache = new HashMap<>();
    }

    /**
     * Passes the URL to WebViewActivity as the "url" extra. openUrl calls this only for links
     * whose host matches getHost.
     */
    private void openInWebView(String url) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        // The kept Context may be the application (the first caller's); it needs a new task then.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses the "base_url" preference when it is non-empty. Otherwise it returns
     * AesDecryptor.decrypt applied to two fixed arguments, and it makes that call every time,
     * since the result is not cached.
     */
    private String getBaseUrl() {
        final String baseUrl = prefs.getString("base_url", "");
        if (!baseUrl.isEmpty()) {
            return baseUrl;
        }
        return AesDecryptor.decrypt("e37c531ae5de9e50", "M2M0UiYbFvnzLSLmTji9K9+e+Goa0tQbQAyt476LrBD8AMq5p1pbXIxRxjE+IfhP")
                .toString();
    }

    /**
     * Every call takes the lock, so threads racing on the first call still share one instance.
     */
    public static AppSettings getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppSettings(context);
            }
            return instance;
        }
    }

    /**
     * The "vouchers" preference is an object that maps an operator key to an array of voucher
     * objects, as saveVouchers writes it. A null operator flattens every operator into one list,
     * and otherwise only the matching key is read. For example, {"A":[v1,v2],"B":[v3]} with "B"
     * gives [v3] with productId "B". A missing required field throws JSONException and stops the
     * loop, but vouchers already added are still returned.
     */
    public ArrayList<Payment> getVouchers(String operator) {
        final ArrayList<Payment> vouchers = new ArrayList<>();
        final String value = this.prefs.getString("vouchers", "{}");
        try {
            final JSONObject rawVouchers = new JSONObject(value);
            // An operator with no entry returns the empty list without walking any keys.
            if (operator != null && !rawVouchers.has(operator)) {
                return vouchers;
            }
            final Iterator<String> iterator = rawVouchers.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                if (operator != null && !operator.equals(key)) {
                    continue;
                }
                final JSONArray rawItems = rawVouchers.getJSONArray(key);
                for (int i = 0; i < rawItems.length(); i++) {
                    final JSONObject rawItem = rawItems.getJSONObject(i);
                    final Payment voucher = new Payment();
                    voucher.setId(rawItem.getInt("id"));
                    voucher.setCode(rawItem.getString("code"));
                    voucher.setName(rawItem.getString("name"));
                    voucher.setImage(rawItem.getString("image_thumbnail"));
                    voucher.setPrice(rawItem.getInt("price"));
                    voucher.setPriceStr(rawItem.getString("price_str"));
                    voucher.setShipping(rawItem.getInt("shipping"));
                    voucher.setWeight(rawItem.getInt("weight"));
                    voucher.setMinQty(rawItem.getInt("min_qty"));
                    voucher.setMaxQty(rawItem.getInt("max_qty"));
                    // The operator key is stored as the product id.
                    voucher.setProductId(key);
                    voucher.setProviderId(rawItem.getJSONObject("provider").getInt("id"));
                    voucher.setProviderName(rawItem.getJSONObject("provider").getString("name"));
                    vouchers.add(voucher);
                }
            }
        } catch (JSONException exc) {
            // Ignore
        }
        return vouchers;
    }

    /**
     * Each region in "regional" needs id, name and a "cities" array, and each city needs id, name
     * and an integer postal_code. A parse error prints the trace and returns the regions completed
     * so far.
     */
    public ArrayList<Catalog> getRegions() {
        final ArrayList<Catalog> result = new ArrayList<>();
        final String jsonString = this.prefs.getString("regional", "[]");
        try {
            final JSONArray rawRegions = new JSONArray(jsonString);
            for (int i = 0; i < rawRegions.length(); i++) {
                final JSONObject rawRegion = rawRegions.getJSONObject(i);
                final JSONArray rawCities = rawRegion.getJSONArray("cities");
                final ArrayList<City> cities = new ArrayList<>();
                for (int j = 0; j < rawCities.length(); j++) {
                    final JSONObject rawCity = rawCities.getJSONObject(j);
                    final City city = new City();
                    city.setId(rawCity.getInt("id"));
                    city.setName(rawCity.getString("name"));
                    city.setPostalCode(rawCity.getInt("postal_code"));
                    cities.add(city);
                }
                final Catalog region = new Catalog();
                region.setId(rawRegion.getInt("id"));
                region.setName(rawRegion.getString("name"));
                region.setCities(cities);
                result.add(region);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks the id up as a string key in the "vouchers_description" object. It returns null when
     * the key is absent or the JSON does not parse, and findVoucherDescription uses it as its
     * fallback.
     */
    public String getVoucherDescription(int id) {
        final String value = this.prefs.getString("vouchers_description", "{}");
        try {
            final String key = String.valueOf(id);
            final JSONObject rawDescriptions = new JSONObject(value);
            if (rawDescriptions.has(key)) {
                return rawDescriptions.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds exactly one "/" between the base URL and the path. With base B, "orders" and "/orders"
     * both become B + "/orders", and null gives B alone.
     */
    public String buildUrl(String append) {
        if (append != null) {
            if (append.startsWith("/")) {
                return getBaseUrl() + append;
            } else {
                return getBaseUrl() + "/" + append;
            }
        }
        return getBaseUrl();
    }

    /**
     * Returns "" when no token has been saved, and that "" is cached like any other value.
     */
    public String getToken() {
        if (this.token != null) {
            return this.token;
        }
        this.token = this.prefs.getString("token", "");
        return this.token;
    }

    public String getUsername() {
        if (this.username != null) {
            return this.username;
        }
        this.username = this.prefs.getString("username", "");
        return this.username;
    }

    /**
     * Stored JSON that does not parse yields an empty array, which is also cached until
     * clearValidators or setValidators runs.
     */
    public JSONArray getValidators() {
        if (this.validators != null) {
            return this.validators;
        }
        final String value = this.prefs.getString("validators", "[]");
        try {
            this.validators = new JSONArray(value);
        } catch (JSONException e) {
            this.validators = new JSONArray();
        }
        return this.validators;
    }

    public boolean isShowHideImage() {
        return this.prefs.getBoolean("show_hide_image", true);
    }

    public boolean isShowImages() {
        return this.prefs.getBoolean("show_images", true);
    }

    public boolean isSort() {
        return this.prefs.getBoolean("sort", true);
    }

    /**
     * Relative paths are first made absolute through resolveUrl. Only the host check uses a
     * lowercased copy, while the intent receives the URL in its original case.
     */
    public void openUrl(String url) {
        url = this.resolveUrl(url);

        try {
            final URI uri = new URI(url.toLowerCase());
            String host = uri.getHost();
            if (host != null && host.replaceFirst("^www\\.", "").equals(this.getHost())) {
                this.openInWebView(url);
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        } catch (URISyntaxException e) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    public String resolveUrl(String url) {
        if (url.contains("http://") || url.contains("https://")) {
            return url;
        } else {
            return this.buildUrl(url);
        }
    }

    /**
     * The cache is cleared so the next getProduct rebuilds it from the new list rather than from
     * old entries.
     */
    public void saveProducts(JSONArray jsonArray) {
        this.productCache.clear();
        this.prefs.edit().putString("products", jsonArray.toString()).apply();
    }

    public void setShowHideImage(boolean value) {
        this.prefs.edit().putBoolean("show_hide_image", value).apply();
    }

    public void saveFcmToken(String token) {
        this.prefs.edit().putString("fcm_token", token).apply();
    }

    /**
     * Stored as a decimal string, which getLastConfirmPayment reads back with Long.parseLong.
     */
    public void saveLastConfirmPayment(long lastActive) {
        this.prefs.edit().putString("last_confirm_payment", String.valueOf(lastActive)).apply();
    }

    public void saveLastSendFeedback(long lastActive) {
        this.prefs.edit().putString("last_send_feedback", String.valueOf(lastActive)).apply();
    }

    /**
     * Passing null removes the key, so getMainPageBgColor returns null again.
     */
    public void saveMainPageBgColor(String value) {
        if (value == null) {
            this.prefs.edit().remove("main_page_bgcolor").apply();
        } else {
            this.prefs.edit().putString("main_page_bgcolor", value).apply();
        }
    }

    public void saveMainPage(JSONArray jsonArray) {
        this.prefs.edit().putString("main_page", jsonArray.toString()).apply();
    }

    public void savePayments(JSONArray jsonArray) {
        this.prefs.edit().putString("payments", jsonArray.toString()).apply();
    }

    public void setPinApp(String pin) {
        this.pinApp = pin;
        this.prefs.edit().putString("pin_app", pin).apply();
    }

    /**
     * Read-modify-write merge that replaces only this operator's array and keeps the others. If
     * the stored JSON does not parse, nothing is saved and only the trace is printed.
     */
    public void saveVouchers(String operator, JSONArray vouchers) {
        String oldJson = this.prefs.getString("vouchers", null);
        try {
            final JSONObject rawVouchers;
            if (oldJson == null) {
                rawVouchers = new JSONObject();
            } else {
                rawVouchers = new JSONObject(oldJson);
            }
            rawVouchers.put(operator, vouchers);
            this.prefs.edit().putString("vouchers", rawVouchers.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveProductLayout(String layout) {
        this.prefs.edit().putString("product_layout", layout).apply();
    }

    public void saveRegions(JSONArray regions) {
        this.prefs.edit().putString("regional", regions.toString()).apply();
    }

    public void setShowImages(boolean value) {
        this.prefs.edit().putBoolean("show_images", value).apply();
    }

    public void clearProducts() {
        this.productCache.clear();
        this.prefs.edit().remove("products").apply();
    }

    /**
     * Merges into the stored object, so keys in the map take the new value and stored keys not in
     * the map are kept.
     */
    public void saveVoucherDescriptions(Map<String, String> descriptions) {
        final String value = this.prefs.getString("vouchers_description", "{}");
        try {
            final JSONObject rawDescriptions = new JSONObject(value);
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                if (rawDescriptions.has(entry.getKey())) {
                    rawDescriptions.remove(entry.getKey());
                }
                rawDescriptions.put(entry.getKey(), entry.getValue());
            }
            this.prefs.edit().putString("vouchers_description", rawDescriptions.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearVouchers() {
        this.prefs.edit().remove("vouchers").apply();
    }

    public void setSort(boolean value) {
        this.prefs.edit().putBoolean("sort", value).apply();
    }

    public void clearVoucherDescriptions() {
        this.prefs.edit().remove("vouchers_description").apply();
    }

    public void setToken(String value) {
        this.token = value;
        this.prefs.edit().putString("token", value).apply();
    }

    public void clearValidators() {
        this.validators = null;
        this.prefs.edit().remove("validators").apply();
    }

    public void setUsername(String value) {
        this.username = value;
        this.prefs.edit().putString("username", value).apply();
    }

    /**
     * Formats with the Indonesian currency format of locale "in"/"ID", and creates a new
     * NumberFormat on every call.
     */
    public String formatCurrency(double price) {
        final Locale idLocale = new Locale("in", "ID");
        final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(idLocale);
        return numberFormat.format(price);
    }

    public void setValidators(JSONArray value) {
        this.validators = value;
        this.prefs.edit().putString("validators", value.toString()).apply();
    }

    /**
     * Works like buildUrl with "/api/v2" inserted. For example, "autologin?..." becomes B +
     * "/api/v2/autologin?...", and null gives B + "/api/v2".
     */
    public String buildApiUrl(String append) {
        if (append != null) {
            if (append.startsWith("/")) {
                return getBaseUrl() + "/api/v2" + append;
            } else {
                return getBaseUrl() + "/api/v2/" + append;
            }
        }
        return getBaseUrl() + "/api/v2";
    }

    /**
     * Builds api/v2/autologin with the username, token and the resolved target URL Base64-encoded
     * on one line and percent-encoded as the redirect parameter.
     */
    public String buildAutoLoginUrl(String url) {
        final StringBuilder sb = new StringBuilder();
        sb.append("autologin");
        sb.append("?auth_username=").append(this.getUsername());
        sb.append("&auth_token=").append(this.getToken());
        url = this.resolveUrl(url);
        // Base64 output can contain '+', '/' and '=', so it is percent-encoded to survive as a
        // query value. Username and token are appended without encoding.
        sb.append("&redirect=").append(Uri.encode(Base64.encodeToString(url.getBytes(), Base64.NO_WRAP)));
        return this.buildApiUrl(sb.toString());
    }

    /**
     * Returns an empty list when "products" was never saved. Each entry needs id, name, image and
     * a labels object with provider and voucher, while the customer_id label is optional. A parse
     * error returns the products read so far.
     */
    public ArrayList<ProductDetail> getProducts() {
        final ArrayList<ProductDetail> products = new ArrayList<>();
        final String value = this.prefs.getString("products", null);
        if (value == null) {
            return products;
        }
        try {
            final JSONArray rawProducts = new JSONArray(value);
            for (int i = 0; i < rawProducts.length(); i++) {
                final JSONObject rawProduct = rawProducts.getJSONObject(i);
                final JSONObject labels = rawProduct.getJSONObject("labels");
                final ProductDetail product = new ProductDetail();
                product.setId(rawProduct.getString("id"));
                product.setName(rawProduct.getString("name"));
                product.setImage(rawProduct.getString("image"));
                product.setProviderLabel(labels.getString("provider"));
                product.setVoucherLabel(labels.getString("voucher"));
                if (labels.has("customer_id")) {
                    product.setCustomerIdLabel(labels.getString("customer_id"));
                }
                // A product without "use_phone_number" counts as using the phone number, and
                // otherwise the stored boolean is used.
                product.setPhoneNumberUsed(!rawProduct.has("use_phone_number") || rawProduct.getBoolean("use_phone_number"));
                products.add(product);
            }
        } catch (JSONException exc) {
            // Ignore
        }
        return products;
    }

    /**
     * On a miss the whole product list is loaded into the cache, keyed by getId. Returns null
     * if the code is still absent.
     */
    public ProductDetail getProduct(String code) {
        if (!this.productCache.containsKey(code)) {
            final ArrayList<ProductDetail> products = this.getProducts();
            for (int i = 0; i < products.size(); i++) {
                final ProductDetail product = products.get(i);
                this.productCache.put(product.getId(), product);
            }
            if (!this.productCache.containsKey(code)) {
                return null;
            }
        }
        return this.productCache.get(code);
    }

    /**
     * Re-parses the whole "config" object on every call and returns the raw JSON value, such as a
     * String, number, Boolean or JSONObject, which the caller must cast. defaultValue comes back
     * when the key is missing or the JSON does not parse.
     */
    public Object getConfig(String key, Object defaultValue) {
        try {
            final JSONObject config = new JSONObject(this.prefs.getString("config", (new JSONObject()).toString()));
            if (config.has(key)) {
                return config.get(key);
            }
        } catch (JSONException ignored) {
        }
        return defaultValue;
    }

    /**
     * Builds a new map on each call. The version code and name stay "" if the package lookup
     * fails, and app_reg_id carries the saved FCM token, which is "" if none was saved.
     */
    public Map<String, String> getAuthParams() {
        String versionName = "";
        String versionCode = "";
        try {
            final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("auth_username", this.getUsername());
        params.put("auth_token", this.getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", this.getFcmToken());
        return params;
    }

    /**
     * If the base URL does not parse, the trace is printed and null is returned, and because the
     * field is still null the next call tries again.
     */
    public String getHost() {
        if (this.host != null) {
            return this.host;
        }
        try {
            final URI uri = new URI(this.getBaseUrl());
            this.host = uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return this.host;
    }

    public String getFcmToken() {
        return this.prefs.getString("fcm_token", "");
    }


    /**
     * Defaults to 0 when nothing is stored, and throws NumberFormatException if the stored text is
     * not a whole number.
     */
    public long getLastConfirmPayment() {
        return Long.parseLong(this.prefs.getString("last_confirm_payment", "0"));
    }

    public long getLastSendFeedback() {
        return Long.parseLong(this.prefs.getString("last_send_feedback", "0"));
    }

    public String getMainPageBgColor() {
        return this.prefs.getString("main_page_bgcolor", null);
    }

    public String getMainPage() {
        return this.prefs.getString("main_page", "[]");
    }

    /**
     * Each payment needs id, name, template, integer rate and round, and a "disabled" boolean.
     * "confirm_button" defaults to true when absent, and a parse error returns the entries read so
     * far.
     */
    public ArrayList<Filter> getPayments() {
        final ArrayList<Filter> payments = new ArrayList<>();
        final String value = this.prefs.getString("payments", "[]");
        try {
            final JSONArray items = new JSONArray(value);
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                final Filter payment = new Filter();
                payment.setId(item.getString("id"));
                payment.setName(item.getString("name"));
                payment.setTemplate(item.getString("template"));
                payment.setRate(item.getInt("rate"));
                payment.setRound(item.getInt("round"));
                payment.setConfirmButton(!item.has("confirm_button") || item.getBoolean("confirm_button"));
                payment.setDisabled(item.getBoolean("disabled"));
                payments.add(payment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payments;
    }

    public String getPinApp() {
        if (this.pinApp != null) {
            return this.pinApp;
        }
        this.pinApp = this.prefs.getString("pin_app", "");
        return this.pinApp;
    }

    public SharedPreferences getPreferences() {
        return this.prefs;
    }

    /**
     * Always a fresh one-element array.
     */
    public String[] getPrinterSizes() {
        return new String[]{"58mm"};
    }

    /**
     * First searches the operator's stored voucher array for a matching id that has a
     * "description". If there is none, or the JSON fails to parse, it falls back to the separate
     * description map through getVoucherDescription.
     */
    public String findVoucherDescription(String operator, int id) {
        final String oldJson = this.prefs.getString("vouchers", "{}");
        try {
            final JSONObject rawVouchers = new JSONObject(oldJson);
            if (rawVouchers.has(operator)) {
                final JSONArray operatorVouchers = rawVouchers.getJSONArray(operator);
                for (int i = 0; i < operatorVouchers.length(); i++) {
                    final JSONObject voucher = operatorVouchers.getJSONObject(i);
                    if (voucher.getInt("id") == id && voucher.has("description")) {
                        return voucher.getString("description");
                    }
                }
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        return this.getVoucherDescription(id);
    }

    public String getProductLayout() {
        return this.prefs.getString("product_layout", "list");
    }

    /**
     * Two columns only when the saved layout is "grid" and twoCol is true. Every other case,
     * including the default "list", gives a one-column grid.
     */
    public GridLayoutManager createLayoutManager(boolean twoCol) {
        if (getProductLayout().equals("grid")) {
            if (twoCol) {
                return new GridLayoutManager(this.context, 2);
            } else {
                return new GridLayoutManager(this.context, 1);
            }
        } else {
            return new GridLayoutManager(this.context, 1);
        }
    }
}
