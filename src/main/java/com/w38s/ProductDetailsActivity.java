/*
 * Shows one product's detail page and lets the user buy it, mark it as a favorite, and browse its
 * past sales and reviews. onCreate takes either a serialized Payment or an int "id" from the
 * intent, binds what it already has through bindProduct, and then calls loadProductDetails to
 * fetch the rest from the server: shipping city, image carousel, sold and review counts, and the
 * description. bindProduct must run only after productModel is set, because every view and
 * listener it wires reads that model. Tapping the sold or review count opens a bottom sheet that
 * pages through transactions or reviews. The two sheets share the paging fields and the view
 * fields progressBar, progressLayout, recyclerView and scrollView, so each show method resets them
 * before its first request.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.adapter.TestimonialAdapter;
import com.w38s.adapter.TransactionAdapter;
import com.app.util.CheckoutDialog;
import com.app.util.ErrorDialog;
import com.w38s.model.AppSettings;
import com.w38s.model.Courier;
import com.w38s.model.Notification;
import com.w38s.model.Payment;
import com.w38s.model.ProductDetail;
import com.app.network.AppDatabaseHelper;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContactPickerActivity so the checkout dialog's end icons can hand a field to
 * setPhoneInput and then call requestContactAccess.
 */
public class ProductDetailsActivity extends ContactPickerActivity {
    AppSettings appState;
    HttpRequester requester;
    /**
     * Filled with the display size in onCreate. Its width sets the height of the carousel header
     * and of every carousel image, so it must be set before any image is bound.
     */
    Point screenSize;
    /**
     * Stays null until it is read from the intent or built from the server reply. bindProduct, the
     * favorite toggle, checkout and both paging loaders all read it, and loadReviews and
     * loadTransactions send its getId() as the voucher id.
     */
    Payment productModel;
    /**
     * Looked up in appState by the product id string. A null result makes bindProduct leave the
     * screen.
     */
    ProductDetail productInfo;
    NestedScrollView scrollView;
    CarouselView carouselView;
    WebView webView;
    /**
     * Holds this activity so that anonymous listeners, where "this" means the listener, can still
     * start activities and show toasts.
     */
    Context activityContext;
    String customerId;
    String customerPhone;
    /**
     * Mirrors whether a favorites row exists for the voucher id. The favorite button flips it
     * together with the database row and the icon.
     */
    boolean isFavorite;
    /**
     * Paging state shared by both bottom sheets. currentPage starts at 1 when a sheet opens,
     * totalPages comes from the "pages" value of each reply, and isLoading blocks a second request
     * while one is pending.
     */
    int currentPage;
    int totalPages;
    boolean isLoading;
    int lastVisiblePosition;
    int totalItemCount;
    /**
     * These fields point into whichever sheet was opened most recently. The loaders' callbacks
     * update these views, not views captured per sheet.
     */
    ProgressBar progressBar;
    RelativeLayout progressLayout;
    RecyclerView recyclerView;
    TestimonialAdapter reviewsAdapter;
    TransactionAdapter transactionsAdapter;
    /**
     * Holds the most recently created sheet. Its close button dismisses the sheet through this
     * field.
     */
    BottomSheetDialog bottomSheet;
    /**
     * Both counts stay 0 until loadProductDetails succeeds. While a count is 0, tapping its row
     * opens nothing.
     */
    private int totalTransactions = 0;
    private int totalReviews = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade pair is applied after super.onBackPressed, so leaving this screen uses a fade
        // in place of the default window transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called right after super.onCreate so that opening this screen also fades.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.product_details_activity);

        // Draw behind the status bar and make it transparent
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Clearing FLAG_TRANSLUCENT_STATUS lets the setStatusBarColor call below take effect.
        // Because the layout flags above stay set, content still draws under the now transparent
        // bar.
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Either extra may be null. Both are passed to CheckoutDialog to prefill its fields.
        customerPhone = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");

        activityContext = this;

        appState = AppSettings.getInstance(this);
        requester = new HttpRequester(this);

        carouselView = findViewById(R.id.carouselView);

        webView = findViewById(R.id.webView);
        webView.getSettings().setUserAgentString("WebView");
        // Any link in the description page is handed to appState.openUrl. Returning true stops the
        // WebView from navigating away itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                appState.openUrl(url);
                return true;
            }
        });

        // getSize writes into the new Point in place, so screenSize is assigned and filled in one
        // statement.
        getWindowManager().getDefaultDisplay().getSize(screenSize = new Point());

        LinearLayout carouselHeader = findViewById(R.id.carouselHeader);
        // The header height is the screen width minus one pixel. For example, a display 1080 px
        // wide gives a 1079 px header, close to a square.
        carouselHeader.getLayoutParams().height = screenSize.x - 1;

        int productId;
        // With no model in the intent, an "id" extra is required. A missing or zero id shows an
        // error toast and closes the screen, and the return keeps loadProductDetails from running
        // with id 0.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) == 0) {
                CustomToast.makeToast(ProductDetailsActivity.this, ProductDetailsActivity.this.getString(R.string.error), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                onBackPressed();
                return;
            }

            productId = getIntent().getIntExtra("id", 0);

        } else {
            // A product passed in is bound right away, so the page fills before the network reply.
            // Its getId() value is the id that is sent to the server.
            productModel = (Payment) getIntent().getSerializableExtra("productModel");
            bindProduct();
            // bindProduct may already have called onBackPressed when appState has no matching
            // product. The details request below is still sent on that path.
            productId = productModel.getId();
        }

        // Both paths end here, so the server reply always fills the counts, the images and the
        // shipping row.
        loadProductDetails(productId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu gets one entry only when isShowHideImage is on. Its label and its action depend
        // on the current isShowImages value.
        if (appState.isShowHideImage()) {
            MenuItem item;
            if (appState.isShowImages()) {
                item = menu.add(getString(R.string.hide_images));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // After the setting is flipped, the same intent, with an empty "animation"
                        // extra added, starts a new copy of this screen and this copy finishes.
                        // The carousel is then rebuilt under the new setting.
                        appState.setShowImages(false);

                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            } else {
                item = menu.add(getString(R.string.show_images));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Mirror of the hide action: images are turned back on and the screen
                        // relaunches so the carousel can appear.
                        appState.setShowImages(true);

                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            }
        }

        // Returns the superclass result whether or not the image entry was added.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * With on set to true, the given bits are ORed into the window flags; with on false, they are
     * cleared with AND NOT, leaving the other flags untouched. The change applies only once
     * setAttributes writes the copy back.
     */
    public void setWindowFlag(final int flags, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();

        if (on) {
            winParams.flags |= flags;
        } else {
            winParams.flags &= ~flags;
        }
        win.setAttributes(winParams);
    }

    /**
     * Fills the page from productModel. If appState has no product for getProductId(), it leaves
     * the screen before touching any view.
     */
    private void bindProduct() {
        // Looked up by the string product id, not by the voucher id in getId().
        productInfo = appState.getProduct(productModel.getProductId());
        if (productInfo == null) {
            onBackPressed();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(productModel.getName());
        // The toolbar becomes the action bar before the up arrow is enabled. The navigation click
        // runs the same onBackPressed path, so its fade transition applies too.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A cached description, keyed by product and voucher id, is shown at once. A null or empty
        // value keeps the section hidden.
        final String description = appState.findVoucherDescription(productModel.getProductId(), productModel.getId());
        if (description != null && !description.isEmpty()) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);

            // The description is wrapped in a full HTML page that sets a fixed, non-zoomable
            // viewport, links a stylesheet and sets the body font to an OpenSans file from the
            // app's assets.
            String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: 'OpenSans-Regular';}</style></head><body>"
                    + description + "</body></html>";
            // Using the app's asset folder as the base URL lets the page load files bundled in the
            // assets folder, such as the font.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        // The database opened here is captured by the favorite click listener and reused for every
        // later insert and delete.
        final SQLiteDatabase database = new AppDatabaseHelper(this).getReadableDatabase();
        // Counts rows whose voucher_id equals getId(). Any non-zero count, even a duplicate, marks
        // the product as a favorite.
        isFavorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + productModel.getId(), null) != 0;

        final ImageButton imageButton = findViewById(R.id.buttonFavorite);

        // Only the filled icon is set here. A product that is not a favorite keeps the drawable
        // given in the layout.
        if (isFavorite) {
            imageButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_favorite_primary_24dp));
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing a favorite deletes every row with this voucher id, so duplicates are
                // cleared in one step.
                if (isFavorite) {
                    isFavorite = false;
                    database.delete("favorites", "voucher_id=" + productModel.getId(), null);
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black_24dp));
                    CustomToast.makeToast(view.getContext(), view.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();

                } else {
                    isFavorite = true;

                    // Adding a favorite stores the product, provider and voucher ids together in
                    // one row.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("product_id", productModel.getProductId());
                    contentValues.put("provider_id", productModel.getProviderId());
                    contentValues.put("voucher_id", productModel.getId());
                    database.insert("favorites", null, contentValues);
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_primary_24dp));
                    CustomToast.makeToast(view.getContext(), view.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                }
            }
        });

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // The expanded title is transparent, so the name shows only once the toolbar collapses.
        // Both states use the inherited bold typeface.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        collapsingToolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbarLayout.setExpandedTitleTypeface(getBoldTypeface());

        TextView textView = findViewById(R.id.productName);
        // The product row shows the name from appState, not the voucher name. Tapping it opens
        // OrderActivity for this product id only.
        textView.setText(appState.getProduct(productModel.getProductId()).getName());

        ((RelativeLayout) textView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, OrderActivity.class);
                intent.putExtra("id", productModel.getProductId());
                startActivity(intent);
            }
        });

        TextView providerNameView = findViewById(R.id.providerName);
        providerNameView.setText(productModel.getProviderName());

        // Voucher name and price come from productModel. The same price string fills both the
        // price row and the payment amount row.
        TextView voucherView = findViewById(R.id.voucher);
        voucherView.setText(productModel.getName());

        TextView priceView = findViewById(R.id.price);
        priceView.setText(productModel.getPriceStr());

        TextView paymentAmountView = findViewById(R.id.paymentAmount);
        paymentAmountView.setText(productModel.getPriceStr());

        // The weight row appears only when getShipping() is non-zero.
        // Values under 1000 are shown in grams, larger ones in kilograms with one decimal. For
        // example, 1250 gives "1.3 kg".
        if (productModel.getShipping() != 0) {
            TextView weightView = findViewById(R.id.weight);
            // Weight is assumed to be in grams. Below 1000 it is shown as whole grams, for example
            // 750 gives "750 gr".
            if (productModel.getWeight() < 1000) {
                weightView.setText(productModel.getWeight() + " gr");
            } else {
                weightView.setText(roundToOneDecimal(productModel.getWeight() / 1000d) + " kg");
            }
            weightView.setVisibility(View.VISIBLE);
        }

        if (productInfo != null) {
            TextView labelProviderView = findViewById(R.id.labelProviderName);
            // The provider row is labelled from productInfo. Tapping it opens OrderActivity with
            // both the product id and provider_id, so that screen can start at this provider.
            labelProviderView.setText(productInfo.getProviderLabel());
            ((RelativeLayout) labelProviderView.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activityContext, OrderActivity.class);
                    intent.putExtra("id", productModel.getProductId());
                    intent.putExtra("provider_id", productModel.getProviderId());
                    startActivity(intent);
                }
            });
        }

        Button button = findViewById(R.id.buttonBuy);

        // The first matching rule sets the label. Product ids starting with "rental" or "sewa"
        // come first, then "donasi", then names that start with "cek" or "bayar" after
        // lowercasing, so "BAYAR X" matches. Anything else keeps the layout's default label.
        if (productModel.getProductId().startsWith("rental") || productModel.getProductId().startsWith("sewa")) {
            button.setText(R.string.rent);

        } else if (productModel.getProductId().startsWith("donasi")) {
            button.setText(R.string.donation);

        } else if (productModel.getName().toLowerCase().startsWith("cek")) {
            button.setText(R.string.cek);

        } else if (productModel.getName().toLowerCase().startsWith("bayar")) {
            button.setText(R.string.bayar);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on every tap, with the product and the customer id and
                // phone from the intent as prefill.
                CheckoutDialog dialog = new CheckoutDialog(ProductDetailsActivity.this);
                dialog.setProduct(productModel);
                dialog.setCustomerId(customerId);
                dialog.setPhoneNumber(customerPhone);
                dialog.setOrderListener(new CheckoutDialog.OrderListener() {
                    @Override
                    public void onPhoneEndIconClick(TextInputEditText field) {
                        // The tapped field is passed to setPhoneInput before requestContactAccess
                        // is called. Both end icons take this same path.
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
                        // Messages from the checkout dialog are shown in an ErrorDialog on this
                        // activity.
                        ErrorDialog.showErrorDialog(activityContext, message, false);
                    }

                    @Override
                    public void onTransactionCreated(int transactionId) {
                        // Once an order exists, its details screen opens and this screen finishes,
                        // so going back does not return to the product.
                        Intent intent = new Intent(activityContext, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        finish();
                    }
                });

                dialog.show();
            }
        });

        findViewById(R.id.layoutSold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing while the count is 0, including before the details reply
                // arrives.
                if (totalTransactions != 0) {
                    showTransactionsDialog();
                }
            }
        });

        findViewById(R.id.layoutReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (totalReviews != 0) {
                    showReviewsDialog();
                }
            }
        });
    }

    /**
     * Fetches one product through the generic "get" endpoint. The auth parameter map from appState
     * gets a "requests[product_details][id]" key, and the reply nests its data under
     * "product_details".
     */
    private void loadProductDetails(int id) {
        Map<String, String> authParams = appState.getAuthParams();
        authParams.put("requests[product_details][id]", String.valueOf(id));

        new HttpRequester(this).sendRequest(appState.buildApiUrl("get"), authParams, new HttpRequester.RequestListener() {
            @Override
            public void onError(String error) {
                // The page spinner is hidden on both outcomes. After an error the page keeps
                // whatever bindProduct already showed.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                CustomToast.makeToast(activityContext, error, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The reply has two levels of success flags: the outer one for the request and
                    // the one inside "product_details". Either flag being false shows its message
                    // and closes the screen.
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getJSONObject("product_details").getBoolean("success")) {
                            JSONObject productDetails = jsonObject.getJSONObject("product_details").getJSONObject("results");

                            // The model is built from JSON only when no product came in the
                            // intent. This way bindProduct() runs once on either path. getId()
                            // carries "id" here, the same value used as productId in onCreate.
                            if (productModel == null) {
                                productModel = new Payment();
                                productModel.setId(productDetails.getInt("id"));
                                productModel.setCode(productDetails.getString("code"));
                                productModel.setName(productDetails.getString("name"));
                                productModel.setImage(productDetails.getString("image_thumbnail"));
                                productModel.setPrice(productDetails.getInt("price"));
                                productModel.setPriceStr(productDetails.getString("price_str"));
                                productModel.setShipping(productDetails.getInt("shipping"));
                                productModel.setShippingFrom(productDetails.getString("shipping_from"));
                                productModel.setWeight(productDetails.getInt("weight"));
                                productModel.setMinQty(productDetails.getInt("min_qty"));
                                productModel.setMaxQty(productDetails.getInt("max_qty"));
                                productModel.setProductId(productDetails.getString("product_id"));
                                productModel.setProviderId(productDetails.getJSONObject("provider").getInt("id"));
                                productModel.setProviderName(productDetails.getJSONObject("provider").getString("name"));

                                // bindProduct() may call onBackPressed() when no product matches
                                // "product_id". In that case the code below still runs on the
                                // closing activity.
                                bindProduct();
                            }

                            // The shipping row appears only for a non-empty "shipping_from". The
                            // city replaces the "{CITY}" placeholder in the string resource.
                            if (!productDetails.getString("shipping_from").isEmpty()) {
                                TextView textView = findViewById(R.id.shippingAddress);
                                textView.setText(getString(R.string.shipping_from)
                                        .replace("{CITY}", productDetails.getString("shipping_from")));
                                ((RelativeLayout) textView.getParent()).setVisibility(View.VISIBLE);
                            }

                            // The carousel is set up only when images are enabled and the array is
                            // non-empty. Otherwise it stays in its layout state.
                            final JSONArray jsonArray = productDetails.getJSONArray("images");
                            if (appState.isShowImages() && jsonArray.length() > 0) {
                                // The carousel has one page per URL. Each page is bound lazily in
                                // onBindView, which reads the URL at its position.
                                carouselView.setSize(jsonArray.length());
                                carouselView.setResource(R.layout.product_details_carousel_item);
                                carouselView.setAutoPlay(false);
                                carouselView.hideIndicator(true);
                                carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
                                carouselView.setCarouselOffset(OffsetType.CENTER);
                                carouselView.setCarouselViewListener(new CarouselViewListener() {
                                    @Override
                                    public void onBindView(View view, int position) {
                                        ImageView imageView = view.findViewById(R.id.imageView);
                                        // Each image is given the same height as the header from
                                        // onCreate, so slides fill the header area.
                                        imageView.getLayoutParams().height = screenSize.x - 1;

                                        try {
                                            String imageUrl = jsonArray.getString(position);

                                            // Picasso shows the default drawable while loading and
                                            // the broken drawable if the load fails. A missing
                                            // string at the position also falls back to the broken
                                            // drawable through the catch below.
                                            RequestCreator requestCreator = Picasso.get().load(imageUrl);
                                            requestCreator.placeholder(R.drawable.image_default);
                                            requestCreator.error(R.drawable.image_broken);
                                            requestCreator.into(imageView);

                                        } catch (JSONException ex) {
                                            imageView.setImageResource(R.drawable.image_broken);
                                        }
                                    }
                                });

                                // show() runs after size, resource and listener are all set, since
                                // the carousel builds its pages from them.
                                carouselView.show();
                                carouselView.setVisibility(View.VISIBLE);
                            }

                            // Stored in fields so the sold and review row handlers can tell
                            // whether opening a sheet is worthwhile.
                            totalTransactions = productDetails.getInt("total_transactions");
                            totalReviews = productDetails.getInt("total_reviews");

                            TextView tvSold = findViewById(R.id.sold);
                            tvSold.setText(String.valueOf(totalTransactions));

                            TextView tvReview = findViewById(R.id.review);
                            tvReview.setText(String.valueOf(totalReviews));

                            // A non-empty description is cached in appState under the requested
                            // id. bindProduct reads that cache when the screen is opened again
                            // with a product model.
                            if (!productDetails.getString("description").isEmpty()) {
                                final HashMap<String, String> descriptions = new HashMap<>();
                                descriptions.put(String.valueOf(id), productDetails.getString("description"));
                                appState.saveVoucherDescriptions(descriptions);

                                LinearLayout linearLayout = findViewById(R.id.description);
                                // The server text is rendered only if the section is still hidden,
                                // meaning bindProduct found no cached copy. If a cached copy was
                                // shown, it stays on screen for this visit.
                                if (linearLayout.getVisibility() == View.GONE) {
                                    linearLayout.setVisibility(View.VISIBLE);
                                    String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: 'OpenSans-Regular';}</style></head><body>"
                                            + productDetails.getString("description") + "</body></html>";
                                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                                }
                            }

                        } else {
                            CustomToast.makeToast(activityContext, jsonObject.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                            onBackPressed();
                        }

                    } else {
                        CustomToast.makeToast(activityContext, jsonObject.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                        onBackPressed();
                    }

                } catch (JSONException ex) {
                    // Malformed JSON shows the parser's message but leaves the screen open, unlike
                    // the two false success flags, which close it.
                    CustomToast.makeToast(activityContext, ex.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }
            }
        });
    }

    /**
     * Requests page currentPage of this voucher's reviews and appends them to reviewsAdapter.
     * isLoading is set at once so neither scroll listener starts a second request while this one
     * is pending.
     */
    private void loadReviews() {
        isLoading = true;

        Map<String, String> authParams = appState.getAuthParams();
        // The voucher id comes from productModel.getId(), the same id used for favorites.
        authParams.put("requests[voucher_reviews][id]", String.valueOf(productModel.getId()));
        authParams.put("requests[voucher_reviews][page]", String.valueOf(currentPage));
        requester.sendRequest(appState.buildApiUrl("get"), authParams, new HttpRequester.RequestListener() {
            @Override
            public void onError(String error) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);

                // On the first page the full-size loading layout is showing and must be hidden.
                // Later pages use only the small progress bar; a failed one is asked for again
                // on the next scroll.
                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    currentPage--;
                }

                CustomToast.makeToast(activityContext, error, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                // The full-size loading layout covers only the first page. It is hidden on any
                // reply, whatever the response contains.
                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONObject("voucher_reviews").getJSONArray("results");
                        // totalPages is refreshed on every reply. The scroll listeners compare it
                        // with currentPage to decide whether a next page exists.
                        totalPages = jsonObject.getJSONObject("voucher_reviews").getInt("pages");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);

                            // Each review fills a Courier: "is_user" goes to setUser, "name" to
                            // setUserName, "phone" to setName, "message" to setMessage and "date"
                            // to setId.
                            Courier model = new Courier();
                            model.setUser(item.getBoolean("is_user"));
                            model.setUserName(item.getString("name"));
                            model.setName(item.getString("phone"));
                            model.setMessage(item.getString("message"));
                            model.setId(item.getString("date"));

                            reviewsAdapter.add(model);
                        }

                    } else {
                        // A false success flag keeps the reviews already shown and only reports
                        // the message.
                        CustomToast.makeToast(activityContext, jsonObject.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }

                } catch (JSONException ex) {
                    CustomToast.makeToast(activityContext, ex.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }

                // Loading is cleared after parsing on every outcome, so a later scroll can request
                // again.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Transaction counterpart of loadReviews: it requests page currentPage of
     * "voucher_transactions" for this voucher and appends the rows to transactionsAdapter.
     */
    private void loadTransactions() {
        isLoading = true;

        Map<String, String> authParams = appState.getAuthParams();
        authParams.put("requests[voucher_transactions][id]", String.valueOf(productModel.getId()));
        authParams.put("requests[voucher_transactions][page]", String.valueOf(currentPage));
        requester.sendRequest(appState.buildApiUrl("get"), authParams, new HttpRequester.RequestListener() {
            @Override
            public void onError(String error) {
                // Same recovery as for reviews: the first page hides the full loading layout, and
                // a later page steps currentPage back so the next scroll asks for it again.
                isLoading = false;
                progressBar.setVisibility(View.GONE);

                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    currentPage--;
                }

                CustomToast.makeToast(activityContext, error, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                // As for reviews, the full-size loading layout covers only the first page.
                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONObject("voucher_transactions").getJSONArray("results");
                        // "pages" from this reply bounds further paging of the transaction list.
                        totalPages = jsonObject.getJSONObject("voucher_transactions").getInt("pages");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);

                            // Each transaction fills a Notification with "is_user", "name",
                            // "phone", "customer_id" and "date".
                            Notification model = new Notification();
                            model.setUser(item.getBoolean("is_user"));
                            model.setName(item.getString("name"));
                            model.setPhone(item.getString("phone"));
                            model.setCustomerId(item.getString("customer_id"));
                            model.setDate(item.getString("date"));

                            transactionsAdapter.add(model);
                        }

                    } else {
                        CustomToast.makeToast(activityContext, jsonObject.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }

                } catch (JSONException ex) {
                    CustomToast.makeToast(activityContext, ex.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }

                // Cleared on every outcome so the transaction list can page again.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The progress bar is shown first. The scroll, the page increment and the request are posted
     * to run after that layout change. currentPage rises before the request, and a failed page
     * steps it back.
     */
    final void loadMoreReviews() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        progressBar.post(new Runnable() {
            @Override
            public void run() {
                // Scrolling to the bottom brings the newly shown progress bar into view before the
                // next page is fetched.
                scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                currentPage++;
                loadReviews();
            }
        });
    }

    /**
     * Same steps as loadMoreReviews, for the transaction list. isLoading is set before posting so
     * that scroll events arriving before the post runs cannot queue a second page.
     */
    final void loadMoreTransactions() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        progressBar.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                currentPage++;
                loadTransactions();
            }
        });
    }

    /**
     * Multiplies by 10, rounds to the nearest whole number and divides back. For example, 2.46
     * becomes 24.6, which rounds to 25 and gives 2.5. Math.round returns a long, and dividing it
     * by the double pow keeps the result fractional.
     */
    private double roundToOneDecimal(double d) {
        double pow = (long) Math.pow(10, 1);
        return Math.round(d * pow) / pow;
    }

    /**
     * Opens a new reviews sheet on every tap. The shared paging fields are reset first so that
     * pages, counts or loading state from an earlier sheet do not carry over.
     */
    private void showReviewsDialog() {
        currentPage = 1;
        isLoading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        final View view = View.inflate(activityContext, R.layout.product_reviews_dialog, null);

        // These shared fields are reassigned to the new sheet's views before loadReviews runs,
        // because its callbacks update them.
        progressLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);

        final LinearLayoutManager manager = new LinearLayoutManager(activityContext);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        reviewsAdapter = new TestimonialAdapter();
        recyclerView.setAdapter(reviewsAdapter);
        // The first page is requested before the sheet is built. Its reply lands in
        // reviewsAdapter, which is already attached to the list.
        loadReviews();

        bottomSheet = new BottomSheetDialog(activityContext);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);

        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheetLayout = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
                if (bottomSheetLayout != null) {
                    // The peek height is taken from view.getHeight() when the sheet is shown, so
                    // the sheet opens at its content's height rather than the default peek.
                    BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(view.getHeight());
                }

                // scrollView is assigned here. The load-more methods scroll it, so paging can
                // start only after the sheet is shown.
                scrollView = view.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Load the next page once scrolled to the bottom
                        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                            // Reached only at the exact bottom, where scrollY equals the child's
                            // height minus the viewport's; for example, 2400 minus 1600 gives 800.
                            // A further page is requested only if one remains, none is pending,
                            // and the last item is visible.
                            totalItemCount = manager.getItemCount();
                            lastVisiblePosition = manager.findLastVisibleItemPosition();

                            if (currentPage < totalPages && !isLoading) {
                                if (totalItemCount <= (lastVisiblePosition + 1)) {
                                    loadMoreReviews();
                                }
                            }
                        }
                    }
                });

                // Covers a list that does not fill the sheet, where no scroll to the bottom is
                // possible. RecyclerView also calls onScrolled with zero deltas after a layout
                // pass, so a short first page can pull in the next page without any user scroll.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (currentPage < totalPages && !isLoading) {
                            if (recyclerView.getHeight() <= scrollView.getHeight()) {
                                loadMoreReviews();
                            }
                        }
                    }
                });

                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismisses through the field, which by now refers to this sheet.
                        bottomSheet.dismiss();
                    }
                });
            }
        });
        // Showing the sheet triggers onShow, which attaches the paging listeners and the close
        // button.
        bottomSheet.show();
    }

    /**
     * Transaction counterpart of showReviewsDialog. It resets the same shared paging fields,
     * inflates a fresh sheet, starts page 1 and attaches the paging listeners once the sheet is
     * shown.
     */
    private void showTransactionsDialog() {
        currentPage = 1;
        isLoading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        final View view = View.inflate(activityContext, R.layout.product_transactions_dialog, null);

        // Points the shared view fields at this sheet, so loadTransactions updates its progress
        // views.
        progressLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);

        final LinearLayoutManager manager = new LinearLayoutManager(activityContext);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        transactionsAdapter = new TransactionAdapter();
        recyclerView.setAdapter(transactionsAdapter);
        // The first page request goes out before the sheet exists. Its reply fills
        // transactionsAdapter, which is already attached.
        loadTransactions();

        bottomSheet = new BottomSheetDialog(activityContext);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);

        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheetLayout = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
                if (bottomSheetLayout != null) {
                    // As for reviews, the sheet peeks at the inflated view's height measured when
                    // it is shown.
                    BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(view.getHeight());
                }

                scrollView = view.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Load the next page once scrolled to the bottom
                        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                            // Same bottom test as the reviews sheet: the next page loads only at
                            // the exact scroll end, when pages remain, none is pending and the
                            // last row is visible.
                            totalItemCount = manager.getItemCount();
                            lastVisiblePosition = manager.findLastVisibleItemPosition();

                            if (currentPage < totalPages && !isLoading) {
                                if (totalItemCount <= (lastVisiblePosition + 1)) {
                                    loadMoreTransactions();
                                }
                            }
                        }
                    }
                });
                // Pulls further pages while the transaction list is no taller than the scroll
                // view, since such a list gives no bottom to scroll to.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (currentPage < totalPages && !isLoading) {
                            if (recyclerView.getHeight() <= scrollView.getHeight()) {
                                loadMoreTransactions();
                            }
                        }
                    }
                });
                // The close button dismisses the sheet held in the shared field.
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheet.dismiss();
                    }
                });
            }
        });
        // Showing the sheet runs the onShow setup above.
        bottomSheet.show();
    }
}
