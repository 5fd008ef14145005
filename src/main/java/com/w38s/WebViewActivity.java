/*
 * Shows a page of the app's own site in a WebView and routes its navigation: links to other hosts
 * open in external apps, and known site paths open the matching native screen instead of loading.
 * The launching intent's "url" extra is turned into an auto-login URL unless it already points at
 * the autologin endpoint. A JavaScript bridge named "w38s" lets the page ask for a barcode scan, a
 * contact or a date. Each such call stores an element id in targetInputId, and the answer is later
 * written into that element followed by a change event. The chrome client handles file uploads,
 * camera, microphone and location access, and load errors bring up an error layout.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.Result;
import com.hpulsa.android.R;
import com.app.network.CustomToast;
import com.app.network.WebAppBridge;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private final static int REQUEST_CONTACT = 3;
    /**
     * Used for the runtime camera permission and checked only in onRequestPermissionsResult.
     */
    private final static int REQUEST_CAMERA = 4;
    /**
     * Checked only in onActivityResult, where a RESULT_OK reloads the current page.
     */
    private final static int REQUEST_POPUP = 2;
    /**
     * Checked only in onActivityResult, for the file chooser that the chrome client starts.
     */
    private final static int REQUEST_UPLOAD = 4;

    WebView webView;
    String appHost;

    LinearLayout errorLayout;
    ProgressBar progressBar;
    Toolbar toolbar;
    BottomSheetDialog scannerDialog;
    /**
     * Id of the page element that the next scan, contact pick or date choice writes into; each
     * bridge call overwrites it.
     */
    String targetInputId;

    /**
     * Reset in onPageStarted and set by both error callbacks, so onPageFinished can tell whether
     * the load failed.
     */
    boolean hasLoadError = false;
    ZXingScannerView scannerView;
    /**
     * Pending upload callback from the WebView; onActivityResult answers it once and then clears
     * it.
     */
    ValueCallback<Uri[]> fileChooserCallback;

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String url)
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("WebView");
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Page scripts reach the WebViewBridge methods through a global object named w38s.
        webView.addJavascriptInterface(new WebViewBridge(this), "w38s");

        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength)
            {
                // Downloads are handed off: the spinner stops, the WebView steps back (or the
                // activity closes), and the URL goes to whatever app can view it.
                hideProgressBar();
                onBackPressed();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        webView.setWebViewClient(new PageLoadClient());
        webView.setWebChromeClient(new PermissionChromeClient());
        webView.loadUrl(url);

        findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An indeterminate bar means a navigation is still being handled, so the user is
                // asked to wait instead of reloading.
                if (progressBar.isIndeterminate()) {
                    CustomToast.makeToast(context, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                } else {
                    webView.reload();
                }
            }
        });
    }

    private void launchContactPicker() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContactIntent, REQUEST_CONTACT);
    }

    private boolean openBlogPage(String path) {
        // Group 1 is an optional slug, so "/blog/" matches with a null slug and "/blog/my-post"
        // gives "my-post"; "/blog" and deeper paths open the post list.
        Pattern pattern = Pattern.compile("^/blog/([-a-z0-9]+)?$");
        Matcher matcher = pattern.matcher(path);

        if (matcher.matches()) {
            startActivity(new Intent(context, BlogSinglePostActivity.class)
                    .putExtra("slug", matcher.group(1)));
        } else {
            startActivity(new Intent(context, BlogActivity.class));
        }

        // Always finishes and returns true, so the WebView never loads a blog URL itself.
        finish();
        return true;
    }

    private void hideProgressBar()
    {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    private void openExternalUri(Uri uri) {
        // Steps the WebView back first, or closes the activity when there is no history, and then
        // lets another app handle the URI.
        onBackPressed();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Returning true stops the WebView from loading the request, and false lets it load in place.
     * Checks run top to bottom, so the first matching path wins, and most routes finish this
     * activity after opening the native screen.
     */
    private boolean handleUrlLoading(WebResourceRequest request) {
        Uri uri = request.getUrl();
        String host = uri.getHost();

        // URIs without a host, such as tel: or mailto:, are sent to external apps.
        if (host == null) {
            openExternalUri(uri);
            return true;
        }

        host = host.toLowerCase().replaceFirst("^www\\.", "");
        if (!host.equals(appHost)) {
            openExternalUri(uri);
            return true;
        }

        // A same-host URI with no path sends the user to the home screen after stepping back.
        if (uri.getPath() == null) {
            onBackPressed();
            startActivity(new Intent(context, HomeActivity.class));
            return true;
        }

        String path = uri.getPath().toLowerCase();
        if (path.startsWith("/user/login")) {
            startActivity(new Intent(context, LoginActivity.class));
            finish();
            return true;
        }

        if (path.startsWith("/user/forgot-password")) {
            startActivity(new Intent(context, PasswordActivity.class));
            finish();
            return true;
        }

        // is faq page
        if (path.startsWith("/faq")) {
            startActivity(new Intent(context, FaqActivity.class));
            finish();
            return true;
        }

        if (path.startsWith("/akun/verifikasi")) {
            startActivity(new Intent(context, VerificationsActivity.class));
            finish();
            return true;
        }

        // Logout paths also land on the account screen instead of loading in the WebView.
        if (path.startsWith("/akun/profil") || path.startsWith("/user/logout")) {
            startActivity(new Intent(context, AccountActivity.class));
            finish();
            return true;
        }

        if (path.startsWith("/akun/riwayat-saldo")) {
            startActivity(new Intent(context, BalanceActivity.class));
            finish();
            return true;
        }

        if (path.startsWith("/akun/notifikasi")) {
            startActivity(new Intent(context, NotificationsActivity.class));
            finish();
            return true;
        }

        if (path.startsWith("/akun/transfer-saldo")) {
            startActivity(new Intent(context, BalanceActivity.class).putExtra("transfer", true));
            finish();
            return true;
        }

        // Deposit and transaction history need an exact path match, unlike the prefix checks
        // around them.
        if (path.equals("/akun/deposit")) {
            startActivity(new Intent(context, DepositActivity.class).putExtra("transfer", true));
            finish();
            return true;
        }

        if (path.equals("/akun/riwayat-transaksi")) {
            startActivity(new Intent(context, TransactionsActivity.class).putExtra("transfer", true));
            finish();
            return true;
        }

        if (path.startsWith("/akun/pengaturan")) {
            startActivity(new Intent(context, SettingsActivity.class));
            finish();
            return true;
        }

        if (path.startsWith("/testimonial")) {
            startActivity(new Intent(context, TestimonialActivity.class));
            finish();
            return true;
        }

        if (path.startsWith("/blog")) {
            return openBlogPage(path);
        }

        if (path.equals("/")) {
            startActivity(new Intent(context, HomeActivity.class));
            finish();
            return true;
        }

        // Product pages end in a hyphen followed by digits, which are taken as the id. For
        // example, "/produk/abc/def/item-25" splits on "-" and its last part "25" becomes id 25.
        // Unlike the other routes, this activity stays open and only the spinner is stopped.
        if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]*-[0-9]+)$")) {
            String[] parts = path.split("-");

            Intent intent = new Intent(context, ProductDetailsActivity.class);
            intent.putExtra("id", Integer.valueOf(parts[parts.length - 1]));
            context.startActivity(intent);
            hideProgressBar();
            return true;
        }

        // Every other same-host path loads in the WebView, and the spinner stays on until
        // onPageFinished.
        return false;
    }

    public void showBarcodeScanner() {
        // The scanner view is placed in the sheet layout's content_frame; the camera starts only
        // once the sheet is actually shown.
        View view = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup container = view.findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(context);
        container.addView(scannerView);

        scannerDialog = new BottomSheetDialog(context);
        scannerDialog.setContentView(view);
        scannerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog sheet = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    // Setting the peek height to the full screen height opens the sheet at full
                    // size instead of half way.
                    behavior.setPeekHeight(displayMetrics.heightPixels);
                    // The handler is registered before startCamera so the first decoded code
                    // reaches handleResult.
                    scannerView.setResultHandler(WebViewActivity.this);
                    scannerView.startCamera();
                }
            }
        });

        scannerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stopping the camera and clearing the field also keeps onResume from restarting a
                // scanner that has been closed.
                if (scannerView != null) {
                    scannerView.stopCamera();
                    scannerView = null;
                }
            }
        });
        scannerDialog.show();
    }

    /**
     * Same rule as the contact screen: keep digits and dots, then replace a leading 628 with 08,
     * so "6281234" gives "081234".
     */
    public String normalizePhoneNumber(String number) {
        if (!number.isEmpty()) {
            number = number.replaceAll("[^\\d.]", "");
            if (number.length() >= 3 && number.startsWith("628")) {
                number = "08" + number.substring(3);
            }
        }
        return number;
    }

    @Override
    public void handleResult(Result result) {
        String content = result.getText();
        // JSONObject.quote turns the id and the scanned text into quoted JavaScript string
        // literals with their quotes and backslashes escaped; the change event lets page scripts
        // react to the new value.
        webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(targetInputId) + "); e.value = " + JSONObject.quote(content) + ";e.dispatchEvent(new Event('change'));})()", null);
        if (scannerDialog != null) {
            scannerDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The popup case returns early, so a reload is its only effect.
        if (requestCode == REQUEST_POPUP) {
            if (resultCode == RESULT_OK) {
                webView.reload();
            }
            return;
        }

        if (requestCode == REQUEST_CONTACT) {
            if (resultCode == RESULT_OK) {
                // Without a target element the contact has nowhere to go, so the pick is dropped.
                if (targetInputId == null) {
                    return;
                }

                Uri uri = data.getData();

                if (uri != null) {
                    String contactId = uri.getLastPathSegment();
                    ContentResolver cr = getContentResolver();
                    Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone._ID.concat(" = ?"), new String[]{contactId}, null);
                    if (c != null) {
                        int phoneNumberCount = c.getCount();
                        String phoneNumber = "";
                        if (phoneNumberCount > 0) {
                            c.moveToFirst();
                            int dataColumnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            phoneNumber = c.getString(dataColumnIndex);
                            phoneNumber = normalizePhoneNumber(phoneNumber);

                            // Same write-back as the scanner, but sent through a javascript: URL
                            // instead of evaluateJavascript.
                            webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(targetInputId) + "); e.value = " + JSONObject.quote(phoneNumber) + ";e.dispatchEvent(new Event('change'));})()");
                        }
                        c.close();
                    }
                }
            }
        }

        if (requestCode == REQUEST_UPLOAD) {
            if (fileChooserCallback == null) {
                return;
            }

            Uri[] result = null;
            // Multiple selected files arrive as ClipData, one URI per item, and a single file
            // arrives in getData; a cancel or missing data answers null.
            if (data != null && resultCode == RESULT_OK) {
                if (data.getClipData() != null) {
                    result = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    result = new Uri[]{data.getData()};
                }
            }

            // The WebView expects exactly one answer per chooser request, even null; clearing the
            // field afterwards marks the request as done.
            fileChooserCallback.onReceiveValue(result);
            fileChooserCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is none;
        // several routes call this to leave the current page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progressBar);
        appHost = appConfig.getHost();
        CookieManager cookieManager = CookieManager.getInstance();
        // Each open starts with no cookies, so the session comes only from the URL loaded below.
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {}
        });

        cookieManager.setAcceptCookie(true);
        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);

        String url = getIntent().getStringExtra("url");
        // With no url extra there is nothing to show; webView is already set and has no history,
        // so this closes the activity.
        if (url == null) {
            onBackPressed();
        } else {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (host != null) {
                host = host.toLowerCase().replaceFirst("^www\\.", "");
                if (host.equals(appHost)) {
                    // URLs already on the autologin endpoint load as given; any other same-host
                    // URL is rebuilt by buildAutoLoginUrl.
                    if (uri.getPath() == null || !uri.getPath().toLowerCase().contains("/api/v2/autologin")) {
                        url = appConfig.buildAutoLoginUrl(url);
                    }

                    setupWebView(url);
                    return;
                }
            }

            // Other hosts, and URLs with no host, go to an external app and this activity closes.
            openExternalUri(uri);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released in the background and restarted by onResume if the scanner is
        // still open.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CONTACT) {
            // Granted access continues the contact pick the page asked for; a denial does nothing
            // further.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchContactPicker();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Opens the scanner the page asked for, now that camera access has been granted.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBarcodeScanner();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    private class WebViewBridge extends WebAppBridge {

        WebViewBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void scanBarcode(String id) {
            targetInputId = id;
            // Without camera permission on API 23 and later, the scanner opens from
            // onRequestPermissionsResult once access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBarcodeScanner();
                    }
                });
            }
        }

        @JavascriptInterface
        public void pickContact(String id) {
            targetInputId = id;
            // Without contacts permission, the picker opens from onRequestPermissionsResult once
            // access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT);
            } else {
                launchContactPicker();
            }
        }

        @JavascriptInterface
        public void showCalendar(String id) {
            targetInputId = id;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CalendarView calendarView = new CalendarView(context);
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context).setView(calendarView);
                    final Dialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialogInterface) {
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                                    // Builds a dd-MM-yyyy string with zero-padded day and month.
                                    // Month arrives zero-based, so day 5 with month 2 becomes
                                    // "05-03-" followed by the year.
                                    String date = String.valueOf(day);
                                    String monthStr = String.valueOf(month + 1);
                                    String yearStr = String.valueOf(year);
                                    if (date.length() == 1) {
                                        date = "0".concat(date);
                                    }

                                    if (monthStr.length() == 1) {
                                        monthStr = "0".concat(monthStr);
                                    }

                                    date = date.concat("-").concat(monthStr).concat("-").concat(yearStr);
                                    webView.loadUrl("javascript:(function(){var e = document.getElementById(" + JSONObject.quote(targetInputId) + "); e.value = " + JSONObject.quote(date) + ";e.dispatchEvent(new Event('change'));})()");
                                    // Choosing a day writes it to the page and closes the dialog
                                    // right away; there is no confirm button.
                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    private class PermissionChromeClient extends WebChromeClient {
        /** Only pages of the app's own host get the device's location, camera or microphone. */
        private boolean isAppOrigin(String origin) {
            String host = Uri.parse(origin).getHost();
            return host != null && host.toLowerCase().replaceFirst("^www\\.", "").equals(appHost);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The last argument false means the answer is not remembered, so every location
            // request is checked again.
            callback.invoke(origin, isAppOrigin(origin), false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // PermissionRequest exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if (isAppOrigin(request.getOrigin().toString())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        @Override
        public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A callback that is still pending gets null before the new one replaces it, so each
            // chooser request is answered exactly once.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }

            fileChooserCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUEST_UPLOAD);
            } catch (ActivityNotFoundException e) {
                // With no app to pick files, returning false tells the WebView the chooser was not
                // shown, and the stored callback is dropped.
                fileChooserCallback = null;
                return false;
            }

            return true;
        }
    }

    private class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A failed load shows the app name instead of the error page's title.
            if (hasLoadError) {
                toolbar.setTitle(getString(R.string.app_name));
            } else {
                toolbar.setTitle(view.getTitle());
            }

            hideProgressBar();
            // The error layout stays visible until a load finishes without an error.
            if (!hasLoadError && errorLayout.getVisibility() == View.VISIBLE) {
                errorLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            hasLoadError = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The refresh button checks this indeterminate state; it is cleared by onPageFinished,
            // the error callbacks, a download, openExternalUri or the product route.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);

            // An open scanner sheet is closed whenever the page navigates.
            if (scannerDialog != null) {
                scannerDialog.dismiss();
            }

            return handleUrlLoading(request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            hasLoadError = true;

            TextView message = findViewById(R.id.message);
            String errorMessage;
            // Error descriptions are read only on API 23 and later; older devices get the generic
            // message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorMessage = error.getDescription().toString();
            } else {
                errorMessage = getString(R.string.webview_error_message);
            }

            message.setText(errorMessage);
            errorLayout.setVisibility(View.VISIBLE);
            hideProgressBar();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Any HTTP error status, even one for a subresource, marks the load as failed and
            // shows the generic message.
            hasLoadError = true;

            TextView message = findViewById(R.id.message);
            message.setText(getString(R.string.webview_error_message));
            errorLayout.setVisibility(View.VISIBLE);
            hideProgressBar();
        }
    }
}
