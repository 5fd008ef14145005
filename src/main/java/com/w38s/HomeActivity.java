/*
 * Builds the home screen: a drawer, a bottom bar and a top bar whose labels start from cached
 * preferences, plus a page assembled from a JSON list of sections stored in appConfig. onCreate
 * sends one batched API request for the account, extra drawer links, the unread notification
 * count, payment methods and, until accepted, the privacy policy, then refreshes the header,
 * balance and badge from the answer. Section building waits for the first layout pass so the top
 * bar's card width is known. buildPageSections then sends each section id to a create…View method,
 * and product sections load their vouchers by separate requests.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.w38s.adapter.HomeProductAdapter;
import com.w38s.adapter.ProductAdapter;
import com.w38s.adapter.ProductListAdapter;
import com.w38s.adapter.VoucherListAdapter;
import com.app.util.CheckoutDialog;
import com.app.util.ErrorDialog;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.network.MenuIconProvider;
import com.app.network.NavigationHelper;
import com.app.network.WebAppBridge;
import com.w38s.model.BannerItem;
import com.w38s.model.Category;
import com.w38s.model.Payment;
import com.w38s.model.ProductDetail;
import com.w38s.dialog.LoadingDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Used by product sections for their voucher requests; showPrivacyPolicy replaces it with a
     * fresh instance.
     */
    HttpRequester apiClient;
    TextView nameView;
    TextView emailView;
    Menu drawerMenu;
    Menu topMenu;
    /**
     * Category list from appConfig, shown by category sections that carry no contents of their
     * own.
     */
    ArrayList<ProductDetail> homeCategories;
    /**
     * Read once in onCreate: the product layout name at startup, compared with "grid" by the
     * horizontal sections' width listeners together with imagesShown.
     */
    String viewMode;
    boolean imagesShown;
    /**
     * Whether sections offer the show/hide image button; when false the button is removed from
     * each product section.
     */
    boolean imageToggleEnabled;
    /**
     * Width in pixels of the card holding the top bar, measured in onCreate before any section is
     * built; banners wider than this are scaled down to it.
     */
    long parentWidth;
    /**
     * Measured from the first horizontal product section that gets laid out, then reused by later
     * ones; 0 means not measured yet. layoutWidth comes from the frame and serves grid layout with
     * images; recyclerWidth comes from the shimmer and serves the other cases.
     */
    int layoutWidth;
    int recyclerWidth;
    /**
     * Transition name from the launching intent, "none" when absent.
     */
    String animation;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is set exits
     * the app.
     */
    boolean backPressedOnce = false;

    /**
     * Builds a banner carousel section. Missing config keys are written into params itself as
     * defaults: left offset, no scaling, no autoplay, hidden indicator, first item, 280 by 120 dp.
     * The caller's JSON object is therefore changed. Sizes go from dp to pixels by the display
     * density, e.g. 280 by 120 at density 2.0 gives 560 by 240.
     */
    private View createBannerView(final ArrayList<BannerItem> items, JSONObject params) throws JSONException {
        if (!params.has("offset_type")) params.put("offset_type", "left");
        if (!params.has("scale_on_scroll")) params.put("scale_on_scroll", false);
        if (!params.has("auto_play")) params.put("auto_play", false);
        if (!params.has("hide_indicator")) params.put("hide_indicator", true);
        if (!params.has("current_item")) params.put("current_item", 0);
        if (!params.has("width")) params.put("width", 280);
        if (!params.has("height")) params.put("height", 120);

        final float densityScale = context.getResources().getDisplayMetrics().density;
        final int widthPx = (int) (params.getInt("width") * densityScale);
        final int heightPx = (int) (params.getInt("height") * densityScale);
        final boolean scaleOnScroll = params.getBoolean("scale_on_scroll");
        // CENTER is chosen when scaling is on or offset_type is anything but "left". START is used
        // only for "left" without scaling, the one mode where CarouselBinder doubles the outer
        // margins.
        final OffsetType carouselOffset = scaleOnScroll ||
                !params.getString("offset_type").equals("left") ?
                OffsetType.CENTER : OffsetType.START;

        final View view = View.inflate(context, R.layout.home_banner_content, null);
        final CarouselView carouselView = view.findViewById(R.id.carouselView);

        int imgWidth = widthPx, imgHeight = heightPx;
        // A banner wider than parentWidth is shrunk to that width, keeping its aspect ratio
        // rounded to two decimals. For example, 560 by 240 gives ratio 2.33, so with parentWidth
        // 500 the card becomes 500 by 214. This relies on parentWidth being set, which onCreate
        // ensures by building sections only after layout.
        if (widthPx > parentWidth) {
            // Going through String.valueOf rounds the printed decimal value, so 2.333… becomes
            // exactly 2.33 before the division.
            double ratio = new BigDecimal(String.valueOf((double) ((float) widthPx / (float) heightPx)))
                    .setScale(2, RoundingMode.HALF_UP).doubleValue();
            imgWidth = (int) parentWidth;
            imgHeight = (int) (parentWidth / ratio);
        }

        // The size equals items.size(), so each position the carousel binds exists in the list the
        // binder indexes.
        carouselView.setSize(items.size());
        carouselView.setResource(R.layout.center_carousel_item);
        carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carouselView.setCarouselOffset(carouselOffset);
        carouselView.setSpacing(0);
        carouselView.setAutoPlay(params.getBoolean("auto_play"));
        carouselView.hideIndicator(params.getBoolean("hide_indicator"));
        carouselView.enableSnapping(true);
        carouselView.setScaleOnScroll(scaleOnScroll);
        // The binder gets the possibly shrunk size, not the configured one.
        carouselView.setCarouselViewListener(new CarouselBinder(this, imgWidth, imgHeight,
                scaleOnScroll, carouselOffset, items));
        carouselView.show();

        // current_item is 1-based in the config: 3 selects index 2, and 0 or any negative value
        // selects the first item.
        int currentItem = params.getInt("current_item") > 0 ?
                params.getInt("current_item") - 1 : 0;
        carouselView.setCurrentItem(currentItem);

        return view;
    }

    /**
     * Builds a four-column grid from the ProductDetail list, with the limit and circleIcon
     * settings passed to HomeProductAdapter. An empty title hides both the title row (the title's
     * parent) and the divider. A tap opens OrderActivity with the category id as "key". The
     * adapter's more callback opens showAllCategoriesDialog with the full list.
     */
    private View createCategoryView(final String title, final ArrayList<ProductDetail> categories,
                                    final int limit, final boolean circleIcon) {
        final View view = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            ((LinearLayout) view.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final HomeProductAdapter adapter = new HomeProductAdapter(categories, limit, circleIcon);
        adapter.setOnItemClickListener(new HomeProductAdapter.HomeClickListener() {
            @Override
            public void onItemClick(int position) {
                ProductDetail category = categories.get(position);
                Intent intent_order = new Intent(context, OrderActivity.class);
                intent_order.putExtra("key", category.getId());
                context.startActivity(intent_order);
            }

            @Override
            public void onMoreClick(int position) {
                showAllCategoriesDialog(title, categories, circleIcon);
            }
        });

        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Same layout as createCategoryView, but for parsed Category objects that may have children or
     * a link. The tap handler picks one of three routes; the more callback opens
     * showAllSubcategoriesDialog.
     */
    private View createCategoryViewWithSub(final String title, final ArrayList<Category> categories,
                                           final int limit, final boolean circleIcon) {
        final View view = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            ((LinearLayout) view.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final ProductAdapter adapter = new ProductAdapter(categories, limit, circleIcon, false);
        adapter.setOnItemClickListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onItemClick(int position) {
                Category category = categories.get(position);
                // Routes are tried in order. A category with children opens SubcategoryActivity
                // with those children; otherwise an empty link opens OrderActivity; otherwise the
                // link is resolved and opened. The null check covers categories parsed without
                // sub_category, whose children were never set.
                if (category.getChildren() != null && category.getChildren().size() > 0) {
                    Intent intent = new Intent(context, SubcategoryActivity.class);
                    intent.putExtra("title", category.getTitle());
                    intent.putExtra("categories", category.getChildren());
                    intent.putExtra("circle_icon", circleIcon);
                    intent.putExtra("animation", "left");
                    startActivity(intent);
                } else {
                    if (category.getLink().isEmpty()) {
                        Intent intent = new Intent(context, OrderActivity.class);
                        // An id of the form key/provider is split: "abc/12" gives key "abc" and
                        // provider_id 12, and further segments such as in "abc/12/x" are dropped.
                        // A non-numeric provider part makes Integer.parseInt throw
                        // NumberFormatException out of the tap handler.
                        if (category.getId().contains("/")) {
                            String[] param = category.getId().split("/");
                            intent.putExtra("key", param[0]);
                            intent.putExtra("provider_id", Integer.parseInt(param[1]));
                        } else {
                            intent.putExtra("key", category.getId());
                        }
                        context.startActivity(intent);
                    } else {
                        appConfig.openUrl(appConfig.resolveUrl(category.getLink()));
                    }
                }
            }

            @Override
            public void onMoreClick(int position) {
                showAllSubcategoriesDialog(title, categories, circleIcon);
            }
        });

        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Builds a horizontally scrolling product row backed by ProductListAdapter, which is told the
     * total id count and a cap of 10 visible items. Two one-shot layout listeners give the adapter
     * a measured container width: the frame's width for grid layout with images, the shimmer's
     * width otherwise. Vouchers for the first 10 ids are requested and handed to VoucherLoader,
     * which fills the adapter or hides the section.
     */
    private View createHorizontalProductView(final String title, final List<Integer> ids) {
        final View view = View.inflate(context, R.layout.home_product_content_horizontal, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final ShimmerFrameLayout shimmerLayout = view.findViewById(R.id.shimmer);
        final FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
        final ProductListAdapter adapter = new ProductListAdapter(context);
        adapter.setTotalCount(ids.size());
        adapter.setMaxVisible(10);

        shimmerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // recyclerWidth is shared by all horizontal sections. The first section to get a
                // non-zero shimmer width stores it, and later sections skip measuring and reuse
                // it. A zero width means layout has not run yet, so the listener stays registered
                // for the next pass.
                if (recyclerWidth == 0) {
                    if (shimmerLayout.getWidth() == 0) return;
                    recyclerWidth = shimmerLayout.getWidth();

                    shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // In grid mode with images the frame listener below supplies the width, so
                    // this one only records recyclerWidth. notifyDataSetChanged is skipped while
                    // the adapter is still empty.
                    if (viewMode.equals("grid") && imagesShown) return;
                    adapter.setContainerWidth(recyclerWidth);
                    if (adapter.getItemCount() == 0) return;
                } else {
                    shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (viewMode.equals("grid") && imagesShown) return;
                    adapter.setContainerWidth(recyclerWidth);
                    if (adapter.getItemCount() == 0) return;
                }

                adapter.notifyDataSetChanged();
            }
        });

        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Mirror of the listener above for layoutWidth, measured on the frame layout. It
                // applies the width only for grid layout with images shown, the case the shimmer
                // listener leaves out.
                if (layoutWidth == 0) {
                    if (frameLayout.getWidth() == 0) return;
                    layoutWidth = frameLayout.getWidth();

                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid")) return;
                    if (!imagesShown) return;
                    adapter.setContainerWidth(layoutWidth);
                    if (adapter.getItemCount() == 0) return;
                } else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid")) return;
                    if (!imagesShown) return;
                    adapter.setContainerWidth(layoutWidth);
                    if (adapter.getItemCount() == 0) return;
                }

                adapter.notifyDataSetChanged();
            }
        });

        adapter.setOnItemClickListener(new ProductListAdapter.ProductListListener() {
            @Override
            public void onViewMoreClick(int position) {
                // The full id list is passed in its toString form, e.g. "[4, 7, 9]", not only the
                // 10 fetched here.
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", ids.toString());
                startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                // The checkout dialog starts with no phone or note. Both end icons store the field
                // with setPhoneInput and ask for contact access through ContactPickerActivity.
                CheckoutDialog dialog = new CheckoutDialog(HomeActivity.this);
                dialog.setProduct(adapter.getItem(position));
                dialog.setPhoneNumber(null);
                dialog.setNote(null);
                dialog.setOrderListener(new CheckoutDialog.OrderListener() {
                    @Override
                    public void onPhoneEndIconClick(TextInputEditText inputField) {
                        setPhoneInput(inputField);
                        requestContactAccess();
                    }

                    @Override
                    public void onCustomerIdEndIconClick(TextInputEditText inputField) {
                        setPhoneInput(inputField);
                        requestContactAccess();
                    }

                    @Override
                    public void onTransactionCreated(int trxId) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", trxId);
                        startActivity(intent);
                        // Once the transaction exists, its details screen opens and this home
                        // screen is finished.
                        finish();
                    }

                    @Override
                    public void onMessage(String message) {
                        ErrorDialog.showErrorDialog(context, message, false);
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);

        if (imageToggleEnabled) {
            view.findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle is ignored until both widths are measured, because either may
                    // become the new container width. Turning images off uses recyclerWidth.
                    // Turning them on uses layoutWidth only when the saved layout is "grid". The
                    // new setting is stored in appConfig.
                    if (layoutWidth == 0 || recyclerWidth == 0)
                        return;

                    if (appConfig.isShowImages()) {
                        appConfig.setShowImages(false);
                        adapter.setContainerWidth(recyclerWidth);
                        adapter.setShowImages(false);
                        CustomToast.makeToast(context, getString(R.string.image_hidden),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    } else {
                        appConfig.setShowImages(true);
                        adapter.setContainerWidth(appConfig.getProductLayout().equals("grid") ? layoutWidth : recyclerWidth);
                        adapter.setShowImages(true);
                        CustomToast.makeToast(context, getString(R.string.image_showing),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    }
                }
            });
        } else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        // Only the first 10 ids are sent, each preceded by a comma: ids [4, 7] give ",4,7", and 12
        // ids still give ten entries.
        StringBuilder vouchers = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i < 10) {
                vouchers.append(",");
                vouchers.append(ids.get(i));
            }
        }

        Map<String, String> params = appConfig.getAuthParams();
        // The response to this vouchers_by_id request is parsed by VoucherLoadTask after
        // VoucherLoader's delay.
        params.put("requests[vouchers_by_id][id]", vouchers.toString());

        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new VoucherLoader(this, recyclerView, shimmerLayout, adapter, view));
        return view;
    }

    /**
     * Builds a one-line scrolling text strip. Missing colors default to a white background and
     * black text, written into params. A color string Color.parseColor cannot read throws
     * IllegalArgumentException. The text is parsed as HTML, with the legacy mode flag on Android N
     * and later.
     */
    private View createTextMarqueeView(String text, JSONObject params) throws JSONException {
        if (!params.has("background_color")) params.put("background_color", "#ffffff");
        if (!params.has("text_color")) params.put("text_color", "#000000");

        final View view = View.inflate(context, R.layout.home_text_marquee_content, null);
        ((MaterialCardView) view.findViewById(R.id.materialCardView)).setCardBackgroundColor(Color.parseColor(params.getString("background_color")));

        TextView textView = view.findViewById(R.id.text);
        textView.setTextColor(Color.parseColor(params.getString("text_color")));
        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(text));
        // A marquee-ellipsized TextView scrolls only while focused or selected, so selecting it
        // starts the scroll without focus.
        textView.setSelected(true);
        textView.setSingleLine();
        return view;
    }

    /**
     * Builds a vertical product section backed by VoucherListAdapter, with the layout manager
     * chosen by appConfig from the current image setting. The first 10 ids are requested and the
     * response is parsed inline into Payment items. A failed request, a false success flag or a
     * parse error hides the whole section.
     */
    private View createProductView(final String title, final List<Integer> ids) {
        final View view = View.inflate(context, R.layout.home_product_content, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(appConfig.createLayoutManager(appConfig.isShowImages()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final ShimmerFrameLayout shimmerLayout = view.findViewById(R.id.shimmer);

        final VoucherListAdapter adapter = new VoucherListAdapter(context);
        adapter.setOnItemClickListener(new VoucherListAdapter.ProductListClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                CheckoutDialog dialog = new CheckoutDialog(HomeActivity.this);
                dialog.setProduct(adapter.getItem(position));
                dialog.setPhoneNumber(null);
                dialog.setNote(null);
                dialog.setOrderListener(new CheckoutDialog.OrderListener() {
                    @Override
                    public void onPhoneEndIconClick(TextInputEditText inputField) {
                        setPhoneInput(inputField);
                        requestContactAccess();
                    }

                    @Override
                    public void onCustomerIdEndIconClick(TextInputEditText inputField) {
                        setPhoneInput(inputField);
                        requestContactAccess();
                    }

                    @Override
                    public void onTransactionCreated(int trxId) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", trxId);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onMessage(String message) {
                        ErrorDialog.showErrorDialog(context, message, false);
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);

        if (imageToggleEnabled) {
            view.findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the horizontal row, this toggle needs no measured width: it swaps in
                    // a new layout manager for the new image setting and stores the setting in
                    // appConfig.
                    if (appConfig.isShowImages()) {
                        appConfig.setShowImages(false);
                        recyclerView.setLayoutManager(appConfig.createLayoutManager(false));
                        adapter.setShowImages(false);
                        CustomToast.makeToast(context, getString(R.string.image_hidden),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    } else {
                        appConfig.setShowImages(true);
                        recyclerView.setLayoutManager(appConfig.createLayoutManager(true));
                        adapter.setShowImages(true);
                        CustomToast.makeToast(context, getString(R.string.image_showing),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    }
                }
            });
        } else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        StringBuilder vouchers = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i < 10) {
                vouchers.append(",");
                vouchers.append(ids.get(i));
            }
        }

        // Shown only for more than 10 ids, because only the first 10 are fetched here. The text
        // fills the {NAME} placeholder with the lowercased title, and the tap passes the full id
        // list.
        if (ids.size() > 10) {
            MaterialButton viewMore = view.findViewById(R.id.viewMore);
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProductChoicesActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("product", ids.toString());
                    startActivity(intent);
                }
            });
        }

        Map<String, String> params = appConfig.getAuthParams();
        params.put("requests[vouchers_by_id][id]", vouchers.toString());
        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String response) {
                shimmerLayout.stopShimmer();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                // The shimmer is replaced by the list before parsing, so a response that then
                // fails ends with the section hidden, not with a running placeholder.
                recyclerView.setVisibility(View.VISIBLE);
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray results = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                            // Descriptions are keyed by the voucher id as a string and saved only
                            // when at least one voucher carried one.
                            Map<String, String> descriptionMap = new HashMap<>();

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject jsonObj = results.getJSONObject(i);
                                if (jsonObj.has("description"))
                                    descriptionMap.put(String.valueOf(jsonObj.getInt("id")), jsonObj.getString("description"));

                                Payment payment = new Payment();
                                payment.setId(jsonObj.getInt("id"));
                                payment.setCode(jsonObj.getString("code"));
                                payment.setName(jsonObj.getString("name"));
                                payment.setImage(jsonObj.getString("image_thumbnail"));
                                payment.setPrice(jsonObj.getInt("price"));
                                payment.setPriceStr(jsonObj.getString("price_str"));
                                payment.setShipping(jsonObj.getInt("shipping"));
                                payment.setWeight(jsonObj.getInt("weight"));
                                payment.setMinQty(jsonObj.getInt("min_qty"));
                                payment.setMaxQty(jsonObj.getInt("max_qty"));
                                payment.setProductId(jsonObj.getString("product_id"));
                                payment.setProviderId(jsonObj.getJSONObject("provider").getInt("id"));
                                payment.setProviderName(jsonObj.getJSONObject("provider").getString("name"));
                                // A JSONException on a later voucher leaves earlier ones in the
                                // adapter, but the catch still hides the section.
                                adapter.add(payment);
                            }

                            if (descriptionMap.size() > 0)
                                appConfig.saveVoucherDescriptions(descriptionMap);
                            return;
                        }
                    }

                    // jika tidak ditemukan row yang cocok atau terjadi error ketika request
                    view.setVisibility(View.GONE);
                } catch (JSONException e) {
                    view.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    /**
     * Embeds a page in a WebView section with JavaScript, DOM storage and a "w38s" JavaScript
     * interface backed by WebAppBridge. The page is loaded through appConfig.buildAutoLoginUrl.
     * Navigation stays on the section's own URL, and other links are handed to appConfig.openUrl.
     * A failing main-frame load or HTTP error status hides the section; subresource errors do not.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView(final String url) {
        final View view = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = view.findViewById(R.id.webView);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String load_url) {
                // The comparison ignores case and one trailing slash, so "Shop/Page" and
                // "shop/page/" match and load in the WebView. Any other URL returns true, which
                // stops the WebView from loading it, and is opened through appConfig instead.
                String base_url = appConfig.resolveUrl(url).toLowerCase();
                String page_url = load_url.toLowerCase();

                if (!base_url.endsWith("/"))
                    base_url += "/";
                if (!page_url.endsWith("/"))
                    page_url += "/";

                if (page_url.equals(base_url))
                    return false;

                // keluar dari main_page_webview
                appConfig.openUrl(load_url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                // Credentials go only to the host of the section's own resolved URL, compared
                // without case, and any other host's request is cancelled. Here url is the section
                // URL captured by createWebView.
                String baseHost = Uri.parse(appConfig.resolveUrl(url)).getHost();
                if (baseHost != null && baseHost.equalsIgnoreCase(host)) {
                    handler.proceed(appConfig.getUsername(), appConfig.getToken());
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) view.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) view.setVisibility(View.GONE);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new WebAppBridge(this), "w38s");

        // Cached copies are used when present, even if expired, and the network only otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setSaveFormData(true);

        webView.loadUrl(appConfig.buildAutoLoginUrl(url));
        return view;
    }

    /**
     * Fetches the privacy policy on demand and shows it in a read-only sheet. Any failure falls
     * back to opening the configured privacy_url through appConfig.openUrl, with "privacy-policy"
     * as the default; this covers a request error, missing content or bad JSON. A fresh
     * HttpRequester replaces apiClient for this call. The loading dialog cannot be cancelled and
     * is dismissed by both callbacks.
     */
    private void showPrivacyPolicy() {
        Map<String, String> params = appConfig.getAuthParams();
        apiClient = new HttpRequester(this);
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        params.put("requests[0]", "privacy_policy");
        loadingDialog.show();

        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                appConfig.openUrl(appConfig.getConfig("privacy_url", "privacy-policy").toString());
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success") && jsonObject.has("privacy_policy")) {
                        // false hides the disagree button and turns agree into a full-width close
                        // button.
                        showPrivacyDialog(jsonObject.getJSONObject("privacy_policy").getString("content"), false);
                        return;
                    }
                    // jika tidak ada konten privacy policy
                    appConfig.openUrl(appConfig.getConfig("privacy_url", "privacy-policy").toString());
                } catch (JSONException e) {
                    appConfig.openUrl(appConfig.getConfig("privacy_url", "privacy-policy").toString());
                }
            }
        });
    }

    /**
     * Recursively turns a JSON array into Category objects. Each entry needs string id, title,
     * icon and link fields, or a JSONException aborts the whole parse. Children are set only when
     * sub_category is present, and nesting goes as deep as the JSON.
     */
    private ArrayList<Category> parseCategories(JSONArray jsonArray) throws JSONException {
        ArrayList<Category> categoryArrayList = new ArrayList<>();
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject jsonObj = jsonArray.getJSONObject(j);
            Category category = new Category();
            category.setId(jsonObj.getString("id"));
            category.setTitle(jsonObj.getString("title"));
            category.setIconUrl(jsonObj.getString("icon"));
            category.setLink(jsonObj.getString("link"));
            if (jsonObj.has("sub_category"))
                category.setChildren(parseCategories(jsonObj.getJSONArray("sub_category")));
            categoryArrayList.add(category);
        }

        return categoryArrayList;
    }

    /**
     * Shows policy HTML in a bottom sheet that back presses and outside taps cannot dismiss. With
     * showAgree true the user chooses: disagree exits the app, and agree stores
     * show_privacy_policy false so onCreate stops requesting the policy. With showAgree false only
     * a full-width close button remains, and it writes the same flag.
     */
    private void showPrivacyDialog(String content, boolean showAgree) {
        View sheetView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        ((TextView) sheetView.findViewById(R.id.title)).setText(R.string.privacy_policy);

        final WebView webView = sheetView.findViewById(R.id.webView);

        if (!showAgree) {
            sheetView.findViewById(R.id.disagree).setVisibility(View.GONE);
            MaterialButton button = sheetView.findViewById(R.id.agree);
            button.setText(R.string.close);
            button.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                sheetView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps links in the policy from navigating the sheet's WebView.
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setUserAgentString("WebView");
        // The content is wrapped in a minimal page with a fixed, unzoomable viewport and an
        // external stylesheet. With a null base URL the page loads as about:blank.
        webView.loadDataWithBaseURL(null, "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, " +
                "initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" " +
                "href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" " +
                "integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" " +
                "crossorigin=\"anonymous\"></head><body>" + content + "</body></html>", "text/html", "UTF-8", null);

        // Disabled after the load call but before the page can finish, because loading is
        // asynchronous; onPageFinished enables it again.
        sheetView.findViewById(R.id.agree).setEnabled(false);

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(sheetView);
        dialog.setCancelable(false);

        // Button listeners and sizing are set once the sheet is showing. The dim behind it is
        // cleared, and the peek height is set to the sheet view's measured height so the sheet
        // opens at full height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                sheetView.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ExitActivity.exitApp(context);
                    }
                });

                sheetView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        appConfig.getPreferences().edit().putBoolean("show_privacy_policy", false).apply();
                    }
                });

                BottomSheetDialog sheet = (BottomSheetDialog) dialog;
                Window window = sheet.getWindow();
                if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setPeekHeight(sheetView.getHeight());
                }
            }
        });

        dialog.show();
    }

    /**
     * Adds server-provided links to the drawer. An entry whose label equals the contact_us string
     * adds no item; it rewires the existing contact item to open the entry's URL. Other entries
     * become new items with an icon picked by label. Their listeners return true, which consumes
     * the click, so onNavigationItemSelected is not called for them and the drawer is closed here.
     * A JSONException stops the loop and leaves items already added in place.
     */
    private void addNavigationMenuItems(JSONArray items) {
        if (items.length() > 0) {
            try {
                MenuIconProvider iconProvider = new MenuIconProvider(context);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    final String url = item.getString("url");
                    final String label = item.getString("label");

                    if (label.equals(getString(R.string.contact_us))) {
                        MenuItem menuItem = drawerMenu.findItem(R.id.navd_contact_us);
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                appConfig.openUrl(appConfig.resolveUrl(url));
                                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                                drawer.closeDrawer(GravityCompat.START);
                                return true;
                            }
                        });
                        applyBoldFont(menuItem);
                        continue;
                    }

                    MenuItem menuItem = drawerMenu.add(label);
                    menuItem.setIcon(iconProvider.resolveIcon(label));
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            appConfig.openUrl(appConfig.resolveUrl(url));
                            DrawerLayout drawer = findViewById(R.id.drawer_layout);
                            drawer.closeDrawer(GravityCompat.START);
                            return true;
                        }
                    });
                    applyBoldFont(menuItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the page JSON in order and appends one view per recognised section id: text_marquee,
     * product, banner, category and webview. Unknown ids, and product or banner sections with an
     * empty data array, reach continue and add nothing. A JSONException from one section
     * propagates and stops the sections after it, while those already added stay.
     */
    private void buildPageSections(LinearLayout pageLayout, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject content = items.getJSONObject(i);
            View sectionView;
            JSONArray data;
            JSONObject dataObj;

            switch (content.getString("id")) {
                case "text_marquee":
                    sectionView = createTextMarqueeView(content.getString("text"),
                            content.has("config") ?
                                    content.getJSONObject("config") : new JSONObject());
                    break;
                case "product":
                    data = content.getJSONArray("data");
                    if (data.length() > 0) {
                        List<Integer> list = new ArrayList<>();

                        for (int j = 0; j < data.length(); j++)
                            list.add(j, data.getInt(j));

                        // Any orientation other than "horizontal" gives the vertical section; a
                        // missing orientation throws JSONException.
                        boolean forHorizontal = content.getString("orientation").equals("horizontal");
                        String prodTitle = content.getString("title");
                        sectionView = forHorizontal ?
                                createHorizontalProductView(prodTitle, list) :
                                createProductView(prodTitle, list);
                    } else {
                        continue;
                    }
                    break;
                case "banner":
                    data = content.getJSONArray("data");
                    if (data.length() > 0) {
                        ArrayList<BannerItem> banners = new ArrayList<>();
                        for (int k = 0; k < data.length(); k++) {
                            BannerItem bannerItem = new BannerItem();
                            bannerItem.setImage(data.getJSONObject(k).getString("image"));
                            bannerItem.setUrl(data.getJSONObject(k).getString("url"));
                            banners.add(bannerItem);
                        }

                        sectionView = createBannerView(banners,
                                content.has("config") ?
                                        content.getJSONObject("config") : new JSONObject());
                    } else {
                        continue;
                    }
                    break;
                case "category":
                    // When data is not an object, the section uses limit 0 and circular icons; a
                    // missing data key throws from content.get.
                    int limit = 0;
                    boolean isCircle = true;
                    String categoryTitle = content.has("title") ?
                            content.getString("title") :
                            getString(R.string.category);

                    if (content.get("data") instanceof JSONObject) {
                        dataObj = content.getJSONObject("data");
                        limit = dataObj.getInt("max_visible");
                        isCircle = dataObj.getBoolean("circle_icon");
                    }

                    // A section without contents, or with an empty array, shows homeCategories.
                    // Otherwise the contents are parsed here one level deep, and deeper levels by
                    // parseCategories.
                    if (!content.has("contents") ||
                            content.getJSONArray("contents").length() == 0) {
                        sectionView = createCategoryView(categoryTitle, homeCategories, limit, isCircle);
                        break;
                    }

                    ArrayList<Category> categories = new ArrayList<>();
                    data = content.getJSONArray("contents");

                    for (int l = 0; l < data.length(); l++) {
                        dataObj = data.getJSONObject(l);
                        Category category = new Category();
                        category.setId(dataObj.getString("id"));
                        category.setTitle(dataObj.getString("title"));
                        category.setIconUrl(dataObj.getString("icon"));
                        category.setLink(dataObj.getString("link"));
                        if (dataObj.has("sub_category"))
                            category.setChildren(parseCategories(dataObj.getJSONArray("sub_category")));
                        categories.add(category);
                    }

                    sectionView = createCategoryViewWithSub(categoryTitle, categories, limit, isCircle);
                    break;
                case "webview":
                    sectionView = createWebView(content.getString("data"));
                    break;
                default:
                    continue;
            }
            pageLayout.addView(sectionView);
        }
    }

    /**
     * Shows the whole category list in a four-column bottom sheet, with 0 as the limit. An empty
     * title keeps the layout's own title text. The tap listener is attached in onShow; a tap
     * dismisses the sheet, then opens OrderActivity with the category id. The more callback does
     * nothing here.
     */
    private void showAllCategoriesDialog(String title, final ArrayList<ProductDetail> products,
                                         boolean circleIcon) {
        final View view = View.inflate(context, R.layout.home_all_category_dialog, null);
        if (!title.isEmpty())
            ((TextView) view.findViewById(R.id.title)).setText(title);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        final HomeProductAdapter adapter = new HomeProductAdapter(products, 0, circleIcon);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    // The peek height is set to the content's measured height so the sheet opens
                    // fully.
                    behavior.setPeekHeight(view.getHeight());
                }

                adapter.setOnItemClickListener(new HomeProductAdapter.HomeClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        dialog.dismiss();
                        ProductDetail category = products.get(position);
                        Intent intent_order = new Intent(context, OrderActivity.class);
                        intent_order.putExtra("key", category.getId());
                        context.startActivity(intent_order);
                    }

                    @Override
                    public void onMoreClick(int position) {
                    }
                });

                view.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Sheet counterpart of createCategoryViewWithSub, with limit 0. The same three routes
     * (children, empty link, link) run after the sheet is dismissed, including the key/provider
     * split of ids containing "/".
     */
    private void showAllSubcategoriesDialog(String title, final ArrayList<Category> categories,
                                            boolean circleIcon) {
        final View view = View.inflate(context, R.layout.home_all_category_dialog, null);
        if (!title.isEmpty())
            ((TextView) view.findViewById(R.id.title)).setText(title);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        final ProductAdapter adapter = new ProductAdapter(categories, 0, circleIcon, false);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setPeekHeight(view.getHeight());
                }

                adapter.setOnItemClickListener(new ProductAdapter.ProductClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        dialog.dismiss();
                        Category category = categories.get(position);
                        if (category.getChildren() != null && category.getChildren().size() > 0) {
                            Intent intent = new Intent(context, SubcategoryActivity.class);
                            intent.putExtra("title", category.getTitle());
                            intent.putExtra("categories", category.getChildren());
                            intent.putExtra("circle_icon", circleIcon);
                            intent.putExtra("animation", "left");
                            startActivity(intent);
                        } else {
                            if (category.getLink().isEmpty()) {
                                Intent intent = new Intent(context, OrderActivity.class);
                                if (category.getId().contains("/")) {
                                    String[] param = category.getId().split("/");
                                    intent.putExtra("key", param[0]);
                                    intent.putExtra("provider_id", Integer.parseInt(param[1]));
                                } else {
                                    intent.putExtra("key", category.getId());
                                }
                                context.startActivity(intent);
                            } else {
                                appConfig.openUrl(appConfig.resolveUrl(category.getLink()));
                            }
                        }
                    }

                    @Override
                    public void onMoreClick(int position) {
                    }
                });

                view.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Maps drawer ids to screens; privacy opens showPrivacyPolicy instead of an activity. Unknown
     * ids open nothing but still close the drawer, and returning true marks the item selected. The
     * contact item reaches here only when addNavigationMenuItems has not given it its own
     * listener.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_privacy) {
            showPrivacyPolicy();
        } else if (id == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_notification) {
            intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Skips the home item, which is this screen, and hands other bottom bar items to
     * NavigationHelper.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_home)
            NavigationHelper.navigate(context, item);
    }

    /**
     * Back first closes an open drawer. Otherwise two presses within 2000 ms exit through
     * ExitActivity: the first press shows a 2000 ms toast and sets backPressedOnce until the
     * delayed reset.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (backPressedOnce) {
            ExitActivity.exitApp(context);
        } else {
            backPressedOnce = true;
            CustomToast.makeToast(this, getString(R.string.click2exit),
                    2000, CustomToast.TYPE_INFO).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        // "right" slides the screen in from the right; any other value, or none, keeps the default
        // transition.
        animation = getIntent().getStringExtra("animation");
        if (animation == null)
            animation = "none";

        if (animation.equals("right"))
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

        final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // After 1000 ms, a refresh relaunches this activity with its own intent, now carrying
        // animation "none" so no slide plays. It then finishes the current instance, which
        // rebuilds the sections and resends the requests.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        startActivity(getIntent().putExtra("animation", "none"));
                        finish();
                    }
                }, 1000);
            }
        });

        String pageBackground = appConfig.getMainPageBgColor();
        if (pageBackground != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot read.
            swipeRefresh.setBackgroundColor(Color.parseColor(pageBackground));
        }

        // Copied into fields here, before the deferred section build below reads them.
        homeCategories = appConfig.getProducts();
        viewMode = appConfig.getProductLayout();
        imagesShown = appConfig.isShowImages();
        imageToggleEnabled = appConfig.isShowHideImage();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerMenu = navigationView.getMenu();
        for (int i = 0; i < drawerMenu.size(); i++) {
            applyBoldFont(drawerMenu.getItem(i));
        }

        BottomNavigationView bottomNav = findViewById(R.id.navigation_bottom);
        Menu menu = bottomNav.getMenu();
        menu.findItem(R.id.navb_home).setChecked(true);
        for (int i = 0; i < menu.size(); i++) {
            applyBoldFont(menu.getItem(i));
        }

        View header = navigationView.getHeaderView(0);
        nameView = header.findViewById(R.id.navHeaderName);
        emailView = header.findViewById(R.id.navHeaderEmail);

        final BottomNavigationView topNav = findViewById(R.id.navigation_top);
        topMenu = topNav.getMenu();
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
        // Header and balance start from values cached by the last successful request, or the dot3
        // string when nothing is cached. The request below replaces them.
        topMenu.findItem(R.id.navt_saldo).setTitle(appConfig.getPreferences()
                .getString("balance_str", getString(R.string.dot3)));
        nameView.setText(appConfig.getPreferences()
                .getString("user_name", getString(R.string.dot3)));
        emailView.setText(appConfig.getPreferences()
                .getString("user_email", getString(R.string.dot3)));
        for (int i = 0; i < topMenu.size(); i++) {
            applyBoldFont(topMenu.getItem(i));
        }

        // One batched request, with the answer read by these names. privacy_policy is added as
        // requests[4] only while the show_privacy_policy preference is true. Only then is the
        // blocking loading dialog shown, so both callbacks check isShowing before dismissing.
        Map<String, String> params = appConfig.getAuthParams();
        apiClient = new HttpRequester(this);
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "payments");

        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();

        if (appConfig.getPreferences().getBoolean("show_privacy_policy", true)) {
            params.put("requests[4]", "privacy_policy");
            loadingDialog.show();
        }

        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(String response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The steps run in order inside one try. A missing or malformed part, e.g. no
                    // navigation_menu, throws and skips everything after it: caching the account,
                    // the balance title, the drawer links, payments and the policy sheet.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject account = jsonObject.getJSONObject("account").getJSONObject("results");
                        nameView.setText(account.getString("name"));
                        emailView.setText(account.getString("email"));

                        if (jsonObject.has("unread_notification_count")) {
                            View notifView = View.inflate(
                                    context, R.layout.notification_menu_item, null);
                            int count = jsonObject.getJSONObject("unread_notification_count").getInt("result");

                            // The badge is added only for a non-zero count and shows "99+" above
                            // 99, e.g. for 150. It goes on the third item view (index 2) of the
                            // top bar, reached through the bar's internal child views.
                            if (count != 0) {
                                if (count > 99) {
                                    ((TextView) notifView.findViewById(R.id.count)).setText("99+");
                                } else {
                                    ((TextView) notifView.findViewById(R.id.count)).setText(String.valueOf(count));
                                }

                                @SuppressLint("RestrictedApi")
                                BottomNavigationMenuView bottomMenu =
                                        (BottomNavigationMenuView) topNav.getChildAt(0);
                                BottomNavigationItemView bottomMenuItem =
                                        (BottomNavigationItemView) bottomMenu.getChildAt(2);
                                bottomMenuItem.addView(notifView);
                            }
                        }

                        JSONArray items = jsonObject.getJSONObject("navigation_menu").getJSONArray("results");

                        // Cached so the next start shows these values before the request answers.
                        appConfig.getPreferences().edit()
                                .putString("balance_str", account.getString("balance_str"))
                                .putString("user_name", account.getString("name"))
                                .putString("user_email", account.getString("email"))
                                .putString("user_phone", account.getString("phone")).apply();

                        MenuItem saldo = topMenu.findItem(R.id.navt_saldo);
                        saldo.setTitle(account.getString("balance_str"));
                        applyBoldFont(saldo);

                        addNavigationMenuItems(items);
                        appConfig.savePayments(jsonObject.getJSONObject("payments")
                                .getJSONArray("results"));

                        if (jsonObject.has("privacy_policy")) {
                            showPrivacyDialog(jsonObject.getJSONObject("privacy_policy").getString("content"), true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Sections are built only once the card holding the top bar has a non-zero width, which
        // becomes parentWidth for banner sizing. The listener removes itself, so the page is built
        // once per activity instance. requestLayout below asks for a layout pass so the listener
        // fires.
        final MaterialCardView parent = (MaterialCardView) topNav.getParent();
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parent.getWidth() == 0)
                    return;

                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                parentWidth = parent.getWidth();

                try {
                    String pageContent = appConfig.getMainPage();
                    LinearLayout contentLayout = findViewById(R.id.pages);
                    JSONArray items = new JSONArray(pageContent);
                    buildPageSections(contentLayout, items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        parent.requestLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restores the top bar selection that onCreate set.
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
    }
}
