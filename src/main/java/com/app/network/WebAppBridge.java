/*
 * Exposes native actions to page scripts in a WebView through @JavascriptInterface methods. The
 * methods open screens, show toasts, alerts and bottom sheets, read saved favorites from the local
 * database and return fixed app identifiers. Navigation methods wrap ids and optional extras in an
 * Intent for one activity each. The typed alert and the bottom sheet build their views inside
 * runOnUiThread; BottomSheetTask renders caller HTML in a WebView sheet, and its nested listeners
 * size the sheet and wire the close button once it is shown.
 */
package com.app.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hpulsa.android.R;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.model.AppSettings;

import org.json.JSONArray;

public class WebAppBridge {

    /**
     * The activity starts every Intent and owns every dialog; appSettings resolves and opens URLs
     * for openURL.
     */
    final Activity activity;
    private final AppSettings appSettings;

    public WebAppBridge(Activity activity) {
        this.activity = activity;
        this.appSettings = AppSettings.getInstance(activity);
    }

    /**
     * The id travels as an int extra named "id", as in the other detail pages; orderPage sends it
     * as a String instead.
     */
    @JavascriptInterface
    public void blogSinglePostPage(int postId) {
        Intent i = new Intent(activity, BlogSinglePostActivity.class);
        i.putExtra("id", postId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void depositDetailsPage(int depositId) {
        Intent i = new Intent(activity, DepositDetailsActivity.class);
        i.putExtra("id", depositId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void showToast(String type, String message) {
        int typeEnum;
        // Matching is exact and case-sensitive, so "Success" falls through to TYPE_DEFAULT; a null
        // type makes the String switch throw NullPointerException.
        switch (type) {
            case "success":
                typeEnum = CustomToast.TYPE_SUCCESS;
                break;
            case "warning":
                typeEnum = CustomToast.TYPE_WARNING;
                break;
            case "error":
                typeEnum = CustomToast.TYPE_ERROR;
                break;
            case "info":
                typeEnum = CustomToast.TYPE_INFO;
                break;
            default:
                typeEnum = CustomToast.TYPE_DEFAULT;
        }
        Toast toast = CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, typeEnum);
        toast.show();
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 201126;
    }

    @JavascriptInterface
    public String getAppVersionName() {
        return "20.11.26";
    }

    @JavascriptInterface
    public String getAppPackageName() {
        return "com.hpulsa.android";
    }

    @JavascriptInterface
    public String getFavorites() {
        // Returns the voucher_id of each favorites row as a JSON array string, or "[]" when the
        // table is empty.
        JSONArray favoritesArray = new JSONArray();
        SQLiteDatabase database =  new AppDatabaseHelper(activity).getReadableDatabase();
        // Sorts by last_order ascending, then id descending: rows (last_order 1, id 5), (1, 7),
        // (2, 3) come out as ids 7, 5, 3.
        Cursor c = database.rawQuery("select * from favorites order by last_order, id desc", null);
        int rows = c.getCount();
        c.moveToFirst();
        // The loop is bounded by the row count, so with zero rows the failed moveToFirst is
        // harmless and no column is read.
        for (int i = 0; i < rows; i++) {
            favoritesArray.put(c.getInt(c.getColumnIndex("voucher_id")));
            c.moveToNext();
        }
        c.close();
        // The helper's database is opened and closed on every call, so nothing is held between
        // script calls.
        database.close();
        return favoritesArray.toString();
    }

    @JavascriptInterface
    public void loginPage() {
        Intent i = new Intent(activity, LoginActivity.class);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void openURL(String href) {
        // The href is passed through resolveUrl first, so scripts may pass whatever form that
        // method accepts, not only absolute URLs.
        appSettings.openUrl(appSettings.resolveUrl(href));
    }

    @JavascriptInterface
    public void orderPage(String product) {
        Intent i = new Intent(activity, OrderActivity.class);
        i.putExtra("id", product);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void orderPage(String product, int providerId) {
        Intent i = new Intent(activity, OrderActivity.class);
        i.putExtra("id", product);
        i.putExtra("provider_id", providerId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void orderPage(String product, int providerId, String target) {
        Intent i = new Intent(activity, OrderActivity.class);
        i.putExtra("id", product);
        i.putExtra("provider_id", providerId);
        i.putExtra("phone", target);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void orderPage(String product, int providerId, String target, String customerId) {
        Intent i = new Intent(activity, OrderActivity.class);
        i.putExtra("id", product);
        i.putExtra("provider_id", providerId);
        i.putExtra("phone", target);
        i.putExtra("customer_id", customerId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void showAlert(String title, String content) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(content)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @JavascriptInterface
    public void showAlert(final String title, final String message, final String type) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View view = View.inflate(activity, R.layout.dialog_error, null);
                RelativeLayout header = (RelativeLayout) view.findViewById(R.id.header);
                TextView titleTextView = (TextView) view.findViewById(R.id.title);
                titleTextView.setText(title);
                // Footer and the layout's own button are hidden so the dialog's close button is
                // the only control.
                view.findViewById(R.id.footer).setVisibility(View.GONE);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                //set type
                int typeIcon = 0;
                switch (type) {
                    case "success":
                        header.setBackgroundColor(activity.getResources().getColor(R.color.success));
                        typeIcon = R.drawable.ic_check_black_24dp;
                        break;
                    case "warning":
                        header.setBackgroundColor(activity.getResources().getColor(R.color.warning));
                        typeIcon = R.drawable.ic_warning_black_24dp;
                        break;
                    case "error":
                        header.setBackgroundColor(activity.getResources().getColor(R.color.danger));
                        typeIcon = R.drawable.ic_close_black_24dp;
                        break;
                    // "info" and any unrecognised type share the info colour and icon; a null type
                    // throws in the switch on the UI thread.
                    case "info": default:
                        header.setBackgroundColor(activity.getResources().getColor(R.color.info));
                        typeIcon = R.drawable.ic_info_outline_black_24dp;
                        break;
                }
                // Set after the switch because every branch, including default, assigns a
                // drawable, so typeIcon is never 0 here.
                icon.setImageResource(typeIcon);
                TextView messageTextView = (TextView) view.findViewById(R.id.message);
                messageTextView.setText(message);
                view.findViewById(R.id.button).setVisibility(View.GONE);
                new MaterialAlertDialogBuilder(activity)
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } });
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String messageHtml) {
        showBottomSheetDialog(title, messageHtml, true);
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String messageHtml, boolean cancelable) {
        activity.runOnUiThread(new BottomSheetTask(this, title, messageHtml, cancelable));
    }

    @JavascriptInterface
    public void transactionDetailsPage(int transactionId) {
        Intent i = new Intent(activity, TransactionDetailsActivity.class);
        i.putExtra("id", transactionId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void productDetailsPage(int productId) {
        Intent i = new Intent(activity, ProductDetailsActivity.class);
        i.putExtra("id", productId);
        activity.startActivity(i);
    }

    /**
     * Carries one sheet's title, HTML and cancelable flag from the script call to the UI thread.
     */
    class BottomSheetTask implements Runnable {

        final WebAppBridge webAppBridge;
        final String title;
        final String html;
        final boolean cancelable;

        BottomSheetTask(WebAppBridge webAppBridge, String title, String html, boolean cancelable) {
            this.webAppBridge = webAppBridge;
            this.title = title;
            this.html = html;
            this.cancelable = cancelable;
        }

        @Override
        public void run() {

            final View view = View.inflate(webAppBridge.activity, R.layout.webapp_bottomsheetdialog, null);

            ImageButton closeButton = (ImageButton) view.findViewById(R.id.close);

            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            titleTextView.setText(title);
            WebView webView = (WebView) view.findViewById(R.id.webView);
            // Links inside the sheet are not followed
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    return true;
                }
            });
            // The @font-face points at an asset file, which resolves because the page's base URL
            // is the asset folder.
            String font = "<style type=\"text/css\">@font-face{font-family: 'AvenirNextRoundedStd-Demi'; src: url('file:///android_asset/fonts/AvenirNextRoundedStd-Demi.ttf');}body{font-family: 'AvenirNextRoundedStd-Demi';}</style>";

            // The caller's HTML is placed inside the body as is; the wrapper adds a fixed viewport
            // and the Bootstrap stylesheet, which is fetched from its CDN at load time.
            webView.loadDataWithBaseURL(
                "file:///android_asset/",
                "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" + font + "</head><body>" + html + "</body></html>",
                    "text/html", "UTF-8", null);

            BottomSheetDialog dialog = new BottomSheetDialog(webAppBridge.activity);
            // The same flag later decides what the close button does, not only whether back and
            // outside touches dismiss.
            dialog.setCancelable(cancelable);
            dialog.setContentView(view);
            // The listener is set before show so it fires for this showing.
            dialog.setOnShowListener(new BottomSheetShowListener(this, view, closeButton));
            dialog.show();
        }

        class BottomSheetShowListener implements DialogInterface.OnShowListener {

            final BottomSheetTask bottomSheetTask;
            final View view;
            final ImageButton closeButton;

            BottomSheetShowListener(BottomSheetTask bottomSheetTask, View view, ImageButton closeButton) {
                this.bottomSheetTask = bottomSheetTask;
                this.view = view;
                this.closeButton = closeButton;
            }

            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the container the Material library creates inside the
                // dialog; the null check skips sizing if it is absent.
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                    // Run once shown, when the content has been laid out and getHeight returns its
                    // real size rather than 0, so the sheet opens to its full content height.
                    behavior.setPeekHeight(view.getHeight());
                }
                // Wired here because the listener needs the dialog instance, which only becomes
                // available in onShow.
                closeButton.setOnClickListener(new DismissClickListener(this, d));
            }

            class DismissClickListener implements View.OnClickListener {

                final BottomSheetShowListener showListener;
                final BottomSheetDialog dialog;

                DismissClickListener(BottomSheetShowListener showListener, BottomSheetDialog dialog) {
                    this.showListener = showListener;
                    this.dialog = dialog;
                }

                @Override
                public void onClick(View view) {
                    // A cancelable sheet just closes; a non-cancelable one passes the activity to
                    // ExitActivity.exitApp instead of dismissing.
                    if (bottomSheetTask.cancelable) {
                        dialog.dismiss();
                    } else {
                        ExitActivity.exitApp(bottomSheetTask.webAppBridge.activity);
                    }
                }
            }
        }
    }
}
