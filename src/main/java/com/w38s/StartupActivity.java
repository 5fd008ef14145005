/*
 * Startup gate run before the home screen. It makes sure the user is logged in and asks for the
 * app PIN when one is set. It then fetches products, main page, regions, payments, layout and
 * config in one API call and stores them in appConfig before moving on. onCreate first obtains a
 * Firebase installation id when no token is stored, then showPinLock decides between login, PIN
 * entry or loading. Loading waits in loadWhenLaidOut until the content layout has a size, because
 * that size is sent with the splash image request. navigateNext then opens a deep-link target or
 * the home screen, sometimes after showing a server-chosen splash image through SplashImageLoader.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.installations.FirebaseInstallations;
import com.hpulsa.android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseActivity {
    /**
     * Both come from the launching intent, and navigateNext follows a deep link only when both are
     * non-null.
     */
    String action, data;
    ProgressBar progressBar;
    RelativeLayout splashLayout;
    NestedScrollView pinLayout;
    ImageView splashImage;
    LinearLayout contentLayout;
    PassCodeView passCodeView;
    /** Held while the splash image loads, so its Picasso target stays reachable. */
    SplashImageLoader loader;

    /**
     * Server-supplied splash settings parsed from the splash_screen result, held as they came with
     * no checks.
     */
    private static class SplashData {
        private String imageUrl;
        /**
         * Seconds the splash image stays on screen before home opens; it is multiplied by 1000 for
         * the Handler delay.
         */
        private int timeout;
        /**
         * Unix time in seconds after which the image is skipped; 0 means it never expires.
         */
        private long expiry;

        long getExpiry() { return expiry; }
        String getImageUrl() { return imageUrl; }
        int getTimeout() { return timeout; }
        void setExpiry(long expiry) { this.expiry = expiry; }
        void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        void setTimeout(int timeout) { this.timeout = timeout; }
    }

    /**
     * Receives the outcome of SplashImageLoader.loadImage: either the decoded bitmap with its
     * timing values, or a failure, which also covers the case where the image is skipped.
     */
    interface SplashCallback {
        void onImageLoaded(Bitmap bitmap, int timeout, long expiry);
        void onLoadFailed();
    }

    /**
     * Loads the splash image with Picasso and reports to its listener. setListener must be called
     * before loadImage, because every outcome, including the immediate skip, calls the listener
     * with no null check.
     */
    static class SplashImageLoader {
        private final SplashData splashData;
        private SplashCallback listener;
        private Target target;

        SplashImageLoader(SplashData splashData) {
            this.splashData = splashData;
        }

        void setListener(SplashCallback listener) { this.listener = listener; }

        void loadImage() {
            // The image loads only when a URL is given and the expiry is 0 or not yet past,
            // compared in whole seconds. With the current second at 1000, expiry 1000 still loads
            // and expiry 999 goes straight to onLoadFailed.
            if (!splashData.getImageUrl().isEmpty() && (splashData.getExpiry() == 0 || splashData.getExpiry() >= System.currentTimeMillis() / 1000)) {
                // Picasso keeps only a weak reference to the Target, so the loader holds it until
                // it fires.
                target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable errorDrawable) {}

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        listener.onLoadFailed();
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        listener.onImageLoaded(bitmap, splashData.getTimeout(), splashData.getExpiry());
                    }
                };
                // Picasso delivers Target callbacks on the main thread, so the listener may touch
                // views directly.
                Picasso.get().load(splashData.getImageUrl()).into(target);
            } else {
                listener.onLoadFailed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splashLayout);
        pinLayout = findViewById(R.id.pinLayout);
        splashImage = findViewById(R.id.imageView);
        contentLayout = findViewById(R.id.linear);
        // Asks for a layout pass so the view gets the size that loadWhenLaidOut later reads.
        contentLayout.requestLayout();

        // The splash drawable is looked up by name at run time. Without a drawable called splash
        // the id is 0, and the screen keeps the progress bar and a white navigation bar instead of
        // the static splash.
        int splashDrawableId = getResources().getIdentifier("splash", "drawable", getPackageName());
        if (splashDrawableId != 0) {
            Drawable splashDrawable = ContextCompat.getDrawable(context, splashDrawableId);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
            splashLayout.setBackground(splashDrawable);
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        } else {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        }

        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");
        // Every launch forces share_location_rejected to true and removes testimonial_alert.
        appConfig.getPreferences().edit().putBoolean("share_location_rejected", true).remove("testimonial_alert").apply();

        passCodeView = findViewById(R.id.pass_code_view);

        // With no stored token, an installation id is fetched and saved through saveFcmToken
        // first. PIN handling starts on success and on failure alike, so a failed fetch only
        // leaves the token empty for the next launch.
        if (appConfig.getFcmToken().isEmpty()) {
            FirebaseInstallations.getInstance().getId()
            .addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String result) {
                    appConfig.saveFcmToken(result);
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
                    showPinLock();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
                    showPinLock();
                }
            });
        } else {
            // initPinLock only calls showPinLock, so both branches reach the same login and PIN
            // checks.
            initPinLock();
        }
    }

    /**
     * Runs fetchStartupData once the content layout has a width, because its size is sent as the
     * splash dimensions. A width of 0 means the view has not been measured yet.
     */
    private void loadWhenLaidOut() {
        if (contentLayout.getWidth() != 0) {
            fetchStartupData(contentLayout.getWidth(), contentLayout.getHeight());
        } else {
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (contentLayout.getWidth() != 0) {
                        // The listener is removed on the first measured pass, so the request is
                        // sent once per call rather than on every later relayout.
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        fetchStartupData(contentLayout.getWidth(), contentLayout.getHeight());
                    }
                }
            });
        }
    }

    private void fetchStartupData(int screenWidth, int screenHeight) {
        // Several named sub-requests are bundled into one call on top of the auth params.
        Map<String, String> params = appConfig.getAuthParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        // Regions are requested only while none are stored, so later requests lack the index 2
        // key. The reply then has no regional key, and the saved regions stay as they are.
        if (appConfig.getRegions().size() == 0) {
            params.put("requests[2]", "regional");
        }
        params.put("requests[3]", "product_layout");
        params.put("requests[4]", "payments");
        params.put("requests[5]", "show_hide_image");
        params.put("requests[6]", "max_cart_item");
        params.put("requests[7]", "config");
        // The splash image is requested for the measured content size, for example 1080 by 1920
        // pixels.
        params.put("requests[splash_screen][screen_width]", String.valueOf(screenWidth));
        params.put("requests[splash_screen][screen_height]", String.valueOf(screenHeight));

        HttpRequester requester = new HttpRequester(this);
        requester.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                // A failed request offers Exit. When regions are already stored, it also offers a
                // button that carries on through navigateNext with no splash data.
                View errorView = View.inflate(context, R.layout.error_dialog, null);
                ((TextView) errorView.findViewById(R.id.message)).setText(message);
                MaterialButton closeButton = errorView.findViewById(R.id.close);
                closeButton.setText(R.string.exit);
                MaterialButton actionButton = errorView.findViewById(R.id.button);
                actionButton.setText(R.string.keep_logged_in);
                if (appConfig.getRegions().size() == 0) {
                    actionButton.setVisibility(View.GONE);
                }
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);
                alert.setView(errorView);
                // The dialog is not cancelable, so the user must pick one of its buttons.
                alert.setCancelable(false);
                Dialog dialog = alert.create();
                // Click handlers are attached once the dialog is shown, so they can dismiss it
                // through the shown dialog's interface.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogInterface.dismiss();
                                ExitActivity.exitApp(context);
                            }
                        });
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogInterface.dismiss();
                                navigateNext(null);
                            }
                        });
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(String responseText) {
                // Vouchers, validators, voucher descriptions and products are cleared before
                // parsing. They therefore stay cleared after an unsuccessful reply or a parse
                // error, and are not only replaced on success.
                appConfig.clearVouchers();
                appConfig.clearValidators();
                appConfig.clearVoucherDescriptions();
                appConfig.clearProducts();
                // main_page, products and payments are read with getJSONObject, so a reply missing
                // any of them throws and ends in navigateNext(null) in the catch. Results saved
                // before the missing key stay saved.
                try {
                    JSONObject responseObj = new JSONObject(responseText);
                    if (responseObj.getBoolean("success")) {
                        JSONArray mainPage = responseObj.getJSONObject("main_page").getJSONArray("results");
                        appConfig.saveMainPage(mainPage);

                        JSONArray products = responseObj.getJSONObject("products").getJSONArray("results");
                        appConfig.saveProducts(products);

                        if (responseObj.has("regional")) {
                            JSONArray regions = responseObj.getJSONObject("regional").getJSONArray("results");
                            appConfig.saveRegions(regions);
                        }

                        if (responseObj.has("show_hide_image")) {
                            boolean showHideImage = responseObj.getJSONObject("show_hide_image").getBoolean("result");
                            appConfig.setShowHideImage(showHideImage);
                            // A false server value also switches showImages off, while true leaves
                            // the existing showImages setting alone.
                            if (!showHideImage) {
                                appConfig.setShowImages(false);
                            }
                        }

                        if (responseObj.has("config")) {
                            JSONObject config = responseObj.getJSONObject("config").getJSONObject("results");
                            // The whole config object is kept as a JSON string. A reply without
                            // config removes it, and a missing or empty main_page_bgcolor saves
                            // null.
                            appConfig.getPreferences().edit().putString("config", config.toString()).apply();
                            if (config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty()) {
                                appConfig.saveMainPageBgColor(config.getString("main_page_bgcolor"));
                            } else {
                                appConfig.saveMainPageBgColor(null);
                            }
                        } else {
                            appConfig.getPreferences().edit().remove("config").apply();
                            appConfig.saveMainPageBgColor(null);
                        }

                        // The server's product layout is used only on API 24 (Android 7.0) and
                        // newer; older devices always get list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (responseObj.has("product_layout")) {
                                appConfig.saveProductLayout(responseObj.getJSONObject("product_layout").getString("result"));
                            } else {
                                appConfig.saveProductLayout("list");
                            }
                        } else {
                            appConfig.saveProductLayout("list");
                        }

                        SplashData splashData = null;
                        // Splash data is built only when splash_screen exists and its own success
                        // flag is true. image_url, timeout and expired are then required: a
                        // missing one throws into the catch, which skips both the splash and the
                        // payments save.
                        if (responseObj.has("splash_screen") && responseObj.getJSONObject("splash_screen").getBoolean("success")) {
                            JSONObject splash = responseObj.getJSONObject("splash_screen").getJSONObject("results");
                            splashData = new SplashData();
                            splashData.setImageUrl(splash.getString("image_url"));
                            splashData.setTimeout(splash.getInt("timeout"));
                            // expired is read as an int and widened to long for the expiry check.
                            splashData.setExpiry(splash.getInt("expired"));
                        }

                        JSONArray payments = responseObj.getJSONObject("payments").getJSONArray("results");
                        appConfig.savePayments(payments);

                        navigateNext(splashData);
                    } else {
                        // An unverified account goes to verification, which takes this activity's
                        // place: nothing here would go on if Back returned to it.
                        if (responseObj.has("error_code") && responseObj.getString("error_code").equals("unverified")) {
                            CustomToast.makeToast(context, responseObj.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_WARNING).show();
                            startActivity(new Intent(context, VerificationsActivity.class));
                            finish();
                            return;
                        }

                        // Any other failure shows the server message with Exit and Relogin
                        // choices.
                        String message = responseObj.getString("message");
                        View errorView = View.inflate(context, R.layout.error_dialog, null);
                        ((TextView) errorView.findViewById(R.id.message)).setText(message);
                        MaterialButton closeButton = errorView.findViewById(R.id.close);
                        closeButton.setText(R.string.exit);
                        MaterialButton actionButton = errorView.findViewById(R.id.button);
                        actionButton.setText(R.string.relogin);
                        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);
                        alert.setView(errorView);
                        alert.setCancelable(false);
                        Dialog dialog = alert.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogInterface.dismiss();
                                        ExitActivity.exitApp(context);
                                    }
                                });
                                actionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogInterface.dismiss();
                                        openLogin();
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON still leaves this screen, without splash data.
                    navigateNext(null);
                }
            }
        });
    }

    /**
     * A deep link wins over the splash, which is only considered when action or data is missing.
     * Each branch starts one next screen and finishes this activity, either here or in the splash
     * callbacks.
     */
    private void navigateNext(SplashData splashData) {
        Intent intent;
        if (action != null && data != null) {
            switch (action) {
                case "deposit_details":
                    intent = new Intent(context, DepositDetailsActivity.class);
                    // data must be a decimal id here; for example "42" gives the int extra id 42.
                    intent.putExtra("id", Integer.parseInt(data));
                    break;
                case "transaction_details":
                    intent = new Intent(context, TransactionDetailsActivity.class);
                    intent.putExtra("id", Integer.parseInt(data));
                    break;
                case "webview":
                    // data is passed through resolveUrl before the web view opens it.
                    intent = new Intent(context, WebViewActivity.class).putExtra("url", appConfig.resolveUrl(data));
                    break;
                default:
                    // An unknown action opens home, without the clear-task flag that the
                    // non-deep-link path adds.
                    intent = new Intent(context, HomeActivity.class).putExtra("startup", true);
                    break;
            }
        } else {
            if (splashData != null) {
                loader = new SplashImageLoader(splashData);
                loader.setListener(new SplashCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, int timeout, long expiry) {
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
                        splashImage.setImageBitmap(bitmap);
                        splashLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        splashLayout.setVisibility(View.VISIBLE);
                        splashImage.animate().setDuration(300).alpha(1f).start();
                        progressBar.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        // Home opens after timeout seconds; for example a timeout of 3 gives a
                        // 3000 ms delay. The no-argument Handler uses the current thread's looper,
                        // which is the main thread here.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        }, timeout * 1000);
                    }

                    @Override
                    public void onLoadFailed() {
                        // A skipped, expired or failed image goes straight to home.
                        startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }
                });
                loader.loadImage();
                return;
            }
            intent = new Intent(context, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Login replaces this activity, so Back from login does not return here.
     */
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void initPinLock() {
        showPinLock();
    }

    /**
     * Missing username or token sends the user to login. Otherwise the stored app PIN decides
     * whether data loads at once or only after correct PIN entry.
     */
    private void showPinLock() {
        if (appConfig.getUsername().isEmpty() || appConfig.getToken().isEmpty()) {
            openLogin();
            return;
        }

        final String pinApp = appConfig.getPinApp();
        if (pinApp.isEmpty()) {
            loadWhenLaidOut();
        } else {
            // The PIN screen is shown, and loading waits for the listener below.
            passCodeView.setTypeFace(getRegularTypeface());
            passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
                @Override
                public void onTextChanged(String text) {
                    // 4 and 5 digit entries are only accepted on a match; a wrong 6 digit entry shows an error
                    switch (text.length()) {
                        case 4:
                        case 5:
                            if (!text.equals(pinApp)) {
                                return;
                            }
                        // Cases 4 and 5 fall through to here only after a match, so the repeated
                        // equals check passes and loading starts. With PIN 1234, typing 1234 loads
                        // at four digits. With PIN 123456, a partial 1234 neither errors nor
                        // loads.
                        case 6:
                            if (!text.equals(pinApp)) {
                                passCodeView.setError(true);
                                return;
                            }
                            // Switches from the PIN screen to the progress bar while the data
                            // loads.
                            progressBar.setVisibility(View.VISIBLE);
                            splashLayout.setVisibility(View.GONE);
                            pinLayout.setVisibility(View.GONE);
                            loadWhenLaidOut();
                            break;
                    }
                }
            });
            getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            // Forgot PIN only offers to log in again: login takes this activity's place, and
            // Cancel just closes the dialog.
            findViewById(R.id.forgot_pin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.forgot_pin)
                    .setMessage(getString(R.string.reset_pin_message))
                    .setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(context, LoginActivity.class));
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
                }
            });
        }
    }
}
