/*
 * Shows the vouchers of one product for ordering. It reads a product key and an optional fixed
 * provider from the launching intent, fills the voucher list from cached data, and fetches
 * balance, phone-number validators and vouchers from the API when either cache is empty. Providers
 * are collected from the vouchers into a drop-down, and a provider is chosen by hand, fixed by the
 * intent, or found by matching the typed phone number against the validators' regexes; that
 * provider's vouchers are then sorted and listed. Depending on its label, the customer-id field
 * gets a barcode scanner, a calendar or a contact picker. Buying goes through a checkout dialog
 * that opens the created transaction and closes this screen.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;
import com.hpulsa.android.R;
import com.w38s.adapter.VoucherListAdapter;
import com.app.util.CheckoutDialog;
import com.app.util.ErrorDialog;
import com.app.network.AppDatabaseHelper;
import com.app.network.HttpRequester;
import com.app.network.CustomToast;
import com.w38s.model.AppSettings;
import com.w38s.model.Payment;
import com.w38s.model.ProductDetail;
import com.w38s.dialog.LoadingDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {
    AppSettings repository;
    /**
     * Last number that matched a validator; lookupProvider skips any number that starts with it,
     * so typing more digits after a match does not search again.
     */
    String lastPhone;
    /**
     * Provider names keyed by the provider id as a decimal string; filled from the vouchers, used
     * both to de-duplicate drop-down entries and to tell which validator providers actually have
     * vouchers.
     */
    HashMap<String, String> providerNames;
    Context activityContext;
    ZXingScannerView scannerView;
    BottomSheetDialog scannerSheet;
    GridLayoutManager gridLayoutManager;
    RecyclerView recyclerView;
    VoucherListAdapter productAdapter;
    AutoCompleteTextView providerField;
    TextInputLayout phoneLayout, customerIdLayout;
    TextInputEditText phoneField, customerIdField;
    ProviderAdapter providerAdapter;
    /**
     * Vouchers of the current product for all providers; sortAndShowVouchers sorts this list in
     * place and filters it per provider.
     */
    ArrayList<Payment> vouchers;
    /**
     * Validator objects, each read by lookupProvider for a regex string and a providers array of
     * ids.
     */
    JSONArray validators;
    ProductDetail productInfo;
    /**
     * providerLocked is set only from a non-zero provider_id extra; it then stops both the
     * drop-down and the number-based lookup from changing the provider.
     */
    boolean barcodeMode, dateMode, providerLocked = false;
    /**
     * Field that receives the next scan result in handleResult; it must be set before the scanner
     * is opened.
     */
    EditText targetField;
    /**
     * Selected provider id; zero means none, and sortAndShowVouchers does nothing for it.
     */
    int providerId = 0;
    /**
     * Pending delayed lookup, shared with SearchTextWatcher, which cancels and replaces it on each
     * edit.
     */
    Timer searchTimer;
    
    /**
     * Configures the customer-id, provider and phone fields from the product's labels and the
     * intent extras; it must run after setupProductList because the lookup it may start touches
     * productAdapter.
     */
    private void setupInputs() {
        // With no customer-id label the layout keeps its inflated visibility and gets no end icon.
        if (productInfo.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(productInfo.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            // Label checks are case-insensitive and run in this order, so a label holding both a
            // scan word and the date word gets the scanner.
            if (productInfo.getCustomerIdLabel().toLowerCase().contains("barcode") || productInfo.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                barcodeMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        targetField = customerIdField;
                        requestCameraAccess();
                    }
                });
            } else if (productInfo.getCustomerIdLabel().toLowerCase().contains("tanggal")) {
                dateMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_date_range_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker(customerIdField);
                    }
                });
            } else {
                // Any other label makes the end icon pick a contact into the customer-id field.
                customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPhoneInput(customerIdField);
                        requestContactAccess();
                    }
                });
            }
        }
    
        // The provider view sits two levels inside its TextInputLayout, so the hint and enabled
        // state are set on the grandparent.
        TextInputLayout layout = ((TextInputLayout) providerField.getParent().getParent());
        layout.setHint(productInfo.getProviderLabel());
        // Only a fixed non-zero provider disables the drop-down.
        if (providerLocked && providerId != 0) {
            layout.setEnabled(false);
        }
        ((TextView) findViewById(R.id.voucherLabel)).setText(productInfo.getVoucherLabel());
        phoneLayout.setVisibility(productInfo.isPhoneNumberUsed()? View.VISIBLE:View.GONE);
        phoneLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPhoneInput(phoneField);
                requestContactAccess();
            }
        });
        // A phone extra is shown and, unless the provider is fixed, looked up at once; with no
        // validators cached yet the lookup finds nothing and clears the provider.
        if (getIntent().getStringExtra("phone") != null) {
            phoneField.setText(getIntent().getStringExtra("phone"));
            if (!providerLocked) {
                lookupProvider(normalizePhoneNumber(getIntent().getStringExtra("phone")));
            }
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdField.setText(getIntent().getStringExtra("customer_id"));
        }
        // The watcher is added after the prefill, so the setText above does not also schedule a
        // delayed lookup.
        phoneField.addTextChangedListener(new SearchTextWatcher(this));
    }
    
    /**
     * Builds the voucher grid; tapping an item opens its details and tapping buy opens the
     * checkout dialog, both carrying the current phone and customer-id text.
     */
    private void setupProductList() {
        recyclerView = findViewById(R.id.recyclerView);
        // The layout manager depends on whether images are shown.
        gridLayoutManager = repository.createLayoutManager(repository.isShowImages());
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    
        productAdapter = new VoucherListAdapter(activityContext);
        productAdapter.setOnItemClickListener(new VoucherListAdapter.ProductListClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(activityContext, ProductDetailsActivity.class);
                if (phoneField.getText() != null) {
                    intent.putExtra("phoneNumber", phoneField.getText().toString());
                }
                if (customerIdField.getText() != null) {
                    intent.putExtra("customerId", customerIdField.getText().toString());
                }
                intent.putExtra("productModel", productAdapter.getItem(position));
                startActivity(intent);
            }
            @Override
            public void onBuyClick(int position) {
                CheckoutDialog checkoutDialog = new CheckoutDialog(OrderActivity.this);
                checkoutDialog.setProduct(productAdapter.getItem(position));
                if (phoneField.getText() != null) {
                    checkoutDialog.setPhoneNumber(phoneField.getText().toString());
                }
                if (customerIdField.getText() != null) {
                    checkoutDialog.setCustomerId(customerIdField.getText().toString());
                    // The dialog's customer-id field gets the same icon as the screen's field for
                    // scan or date mode; the plain mode sets none.
                    if (barcodeMode) {
                        checkoutDialog.setCustomerIdEndIcon(ContextCompat.getDrawable(context,R.drawable.ic_crop_free_primary_24dp));
                    } else if (dateMode) {
                        checkoutDialog.setCustomerIdEndIcon(ContextCompat.getDrawable(context,R.drawable.ic_date_range_primary_24dp));
                    }
                }
                checkoutDialog.setOrderListener(new CheckoutDialog.OrderListener() {
                    @Override
                    public void onPhoneEndIconClick(TextInputEditText phone) {
                        setPhoneInput(phone);
                        requestContactAccess();
                    }
                    @Override
                    public void onCustomerIdEndIconClick(TextInputEditText field) {
                        // Routes the dialog field's icon to the scanner, the calendar or the
                        // contact picker, matching the mode chosen in setupInputs.
                        setPhoneInput(field);
                        if (barcodeMode) {
                            targetField = field;
                            requestCameraAccess();
                        } else if (dateMode) {
                            showDatePicker(field);
                        } else {
                            requestContactAccess();
                        }
                    }
                    @Override
                    public void onMessage(String text) {
                        ErrorDialog.showErrorDialog(activityContext, text,false);
                    }
                    @Override
                    public void onTransactionCreated(int id) {
                        // A created transaction opens its details and ends this screen, so going
                        // back skips the finished order.
                        Intent intent = new Intent(activityContext, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        finish();
                    }
                });
                checkoutDialog.show();
            }
        });
        recyclerView.setAdapter(productAdapter);
    }
    
    /**
     * Wires the image toggle, hidden when the settings disallow it, and the sort toggle; both
     * store the new choice in the settings before redrawing.
     */
    private void setupActionButtons() {
        if (repository.isShowHideImage()) {
            findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (repository.isShowImages()) {
                        repository.setShowImages(false);
                        CustomToast.makeToast(activityContext,getString(R.string.image_hidden),
                                Toast.LENGTH_SHORT,
                                CustomToast.TYPE_INFO).show();
                    } else {
                        repository.setShowImages(true);
                        CustomToast.makeToast(activityContext,getString(R.string.image_showing),
                                Toast.LENGTH_SHORT,
                                CustomToast.TYPE_INFO).show();
                    }
                    // A new layout manager is built for the new image setting and the adapter is
                    // told too, so rows and grid change together.
                    gridLayoutManager = repository.createLayoutManager(repository.isShowImages());
                    recyclerView.setLayoutManager(gridLayoutManager);
                    productAdapter.setShowImages(repository.isShowImages());
                }
            });
        } else {
            findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repository.isSort()) {
                    repository.setSort(false);
                    CustomToast.makeToast(activityContext,getString(R.string.sort_by_name),
                            Toast.LENGTH_SHORT,
                            CustomToast.TYPE_INFO).show();
                } else
                {
                    repository.setSort(true);
                    CustomToast.makeToast(activityContext,getString(R.string.sort_by_low_price),
                            Toast.LENGTH_SHORT,
                            CustomToast.TYPE_INFO).show();
                }
                // Re-sorts and refills for the current provider; with no provider chosen nothing
                // is redrawn.
                sortAndShowVouchers(providerId);
            }
        });
    }
    
    private void loadAccountData() {
        // Nothing to fetch when vouchers and validators are already cached
        if (vouchers.size() != 0 && validators.length() != 0) {
            return;
        }
        // The request runs behind a loading dialog that cannot be cancelled, and both callbacks
        // dismiss it first.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activityContext);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loading = builder.build();
        loading.show();
        Map<String, String> parameters = repository.getAuthParams();
        // The balance entry is always asked for; validators and the product's vouchers only when
        // their caches are empty.
        parameters.put("requests[0]","balance");
        if (validators.length() == 0) {
            parameters.put("requests[2]","validators");
        }
        if (vouchers.size() == 0) {
            parameters.put("requests[vouchers][product]", productInfo.getId());
        }
        new HttpRequester(this).sendRequest(repository.buildApiUrl("get"),
                parameters, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                loading.dismiss();
                ErrorDialog.showErrorDialog(activityContext,
                        message,false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        if (object.has("validators")) {
                            // New validators replace the field and are stored in the settings.
                            validators = object.getJSONObject("validators").getJSONArray("results");
                            repository.setValidators(validators);
                        }
                        if (object.has("vouchers")) {
                            // Vouchers are saved and then read back through the settings, so the
                            // list holds the stored form, and the providers drop-down is rebuilt
                            // from it.
                            repository.saveVouchers(productInfo.getId(),
                                    object.getJSONObject("vouchers").getJSONArray("results"));
                            vouchers = repository.getVouchers(productInfo.getId());
                            populateProviders();
                        }
                    } else {
                        // A false success flag shows the server's message; a parse failure below
                        // shows the exception message.
                        ErrorDialog.showErrorDialog(activityContext,
                                object.getString("message"),false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(activityContext,
                            e.getMessage(),false);
                }
            }
        });
    }
    
    /**
     * Drop-down adapter over provider items: getItem returns the name, which the base ArrayAdapter
     * view writes into R.id.name, and getItemId returns the provider id read by the item click
     * listener.
     */
    class ProviderAdapter extends ArrayAdapter {
        private final ArrayList<OrderActivity.ProviderItem> items = new ArrayList<>();
    
        ProviderAdapter() {
            super(activityContext, R.layout.order_provider_list, R.id.name);
        }
    
        private void addItem(OrderActivity.ProviderItem item) {
            items.add(item);
            notifyDataSetChanged();
        }
    
        @Override
        public int getCount() {
            return items.size();
        }
    
        @Override
        public Object getItem(int position) {
            return items.get(position).getName();
        }
    
        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Only the first row shows its divider.
            if (position == 0) {
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            return view;
        }
    }
    
    /**
     * One drop-down entry: provider id and display name.
     */
    private static class ProviderItem {
        private int id;
        private String name;
    
        public int getId() {
            return id;
        }
    
        public String getName() {
            return name;
        }
    
        public void setId(int id) {
            this.id = id;
        }
    
        public void setName(String name) {
            this.name = name;
        }
    
        private void setSelected(boolean b) {
        }
    }
    
    /**
     * Example: with validators [{regex "^08", providers [5, 9]}] and vouchers only for provider 9,
     * the number 0812 matches, 5 is skipped as unknown and 9 is shown; if no validator matches, or
     * no matched provider has vouchers, the provider is cleared and the list emptied.
     */
    final void lookupProvider(String phone) {
        // Skips numbers extending the last match; phone must not be null.
        if (lastPhone != null && phone.startsWith(lastPhone)) {
            return;
        }
        // Pick the first known provider of any validator whose regex matches the number
        int matchId = 0;
        try {
            for (int n = 0; n < validators.length(); n++) {
                JSONObject validator = validators.getJSONObject(n);
                Pattern pattern = Pattern.compile(validator.getString("regex"));
                Matcher matcher = pattern.matcher(phone);
                if (matcher.find()) {
                    lastPhone = phone;
                    JSONArray providers = validator.getJSONArray("providers");
                    for (int i = 0; i < providers.length(); i++) {
                        String key = String.valueOf(providers.getInt(i));
                        // Ids are compared as strings because providerNames is keyed by
                        // String.valueOf of the id.
                        if (providerNames.containsKey(key) && matchId == 0) {
                            matchId = providers.getInt(i);
                        }
                    }
                }
            }
            if (matchId != 0) {
                providerId = matchId;
                providerField.setText(providerNames.get(String.valueOf(providerId)));
                sortAndShowVouchers(providerId);
            } else {
                // Clearing lastPhone lets the next edit look up again instead of being skipped as
                // an extension.
                lastPhone = null;
                providerId = 0;
                providerField.setText("");
                productAdapter.clear();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Below Android 6.0 the camera permission is granted at install, so the scanner opens
     * directly; otherwise a runtime request uses code 101, which onRequestPermissionsResult checks
     * before opening it.
     */
    private void requestCameraAccess() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
            showScanner();
        } else {
            requestPermissions(new String[]{ Manifest.permission.CAMERA },101);
        }
    }
    
    /**
     * Opens a bottom sheet holding a new scanner view. The camera starts only once the sheet is
     * shown, with the peek height set to the full display height; dismissing it stops the camera
     * and drops the view, so onPause and onResume act only while a sheet is open.
     */
    private void showScanner() {
        View sheetView = View.inflate(activityContext,R.layout.barcode_scanner,null);
        ViewGroup frameLayout = sheetView.findViewById(R.id.content_frame);
        frameLayout.addView(this.scannerView = new ZXingScannerView(this));
        scannerSheet = new BottomSheetDialog(activityContext);
        scannerSheet.setContentView(sheetView);
        scannerSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                        .findViewById(R.id.design_bottom_sheet);
                // If the sheet container is not found, the camera is never started.
                if (bottomSheet != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setPeekHeight(metrics.heightPixels);
                    scannerView.setResultHandler(OrderActivity.this);
                    scannerView.startCamera();
                }
            }
        });
        scannerSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (scannerView != null) {
                    scannerView.stopCamera();
                    scannerView = null;
                }
            }
        });
        scannerSheet.show();
    }
    
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // A denied or cancelled request does nothing; the end icon can be tapped again.
        if (code == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showScanner();
        }
    }
    
    /**
     * Rebuilds the provider drop-down from the vouchers, one entry per provider id in order of
     * first appearance, the name taken from that first voucher; picking an entry shows that
     * provider's vouchers unless it is already selected.
     */
    private void populateProviders() {
        providerAdapter = new ProviderAdapter();
        providerField.setAdapter(providerAdapter);
        for (int i = 0; i < vouchers.size(); i++) {
            String key = String.valueOf(vouchers.get(i).getProviderId());
            if (!providerNames.containsKey(key)) {
                providerNames.put(key, vouchers.get(i).getProviderName());
                ProviderItem item = new ProviderItem();
                item.setId(vouchers.get(i).getProviderId());
                item.setName(vouchers.get(i).getProviderName());
                item.setSelected(false);
                providerAdapter.addItem(item);
            }
        }
        providerField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is the provider id returned by ProviderAdapter.getItemId.
                int selectedId = (int) providerAdapter.getItemId(position);
                if (providerId != selectedId) {
                    providerId = selectedId;
                    sortAndShowVouchers(providerId);
                }
            }
        });
        // A fixed provider is only shown if its id is among the loaded vouchers; otherwise the
        // field stays empty. Without one, a number given before the providers were known is
        // looked up now.
        if (providerLocked && providerNames.containsKey(String.valueOf(providerId))) {
            providerField.setText(providerNames.get(String.valueOf(providerId)));
            sortAndShowVouchers(providerId);
        } else if (!providerLocked && phoneField.length() != 0) {
            lookupProvider(normalizePhoneNumber(phoneField.getText().toString()));
        }
    }
    
    /**
     * Shows a calendar in an alert dialog; DatePickerShowListener is handed the calendar and the
     * field to fill when the dialog appears.
     */
    private void showDatePicker(EditText field) {
        CalendarView calendarView = new CalendarView(activityContext);
        Dialog dialog = new MaterialAlertDialogBuilder(activityContext).setView(calendarView).create();
        dialog.setOnShowListener(new DatePickerShowListener(this, calendarView, field));
        dialog.show();
    }
    
    /**
     * Sorts all vouchers in place, by price ascending or by name, then lists only those of
     * providerId. Example: with sort on and vouchers (provider 2, 5000), (provider 3, 1000),
     * (provider 2, 2000), provider 2 lists 2000 then 5000.
     */
    private void sortAndShowVouchers(int providerId) {
        if (providerId == 0) {
            return;
        }
        if (repository.isSort()) {
            Collections.sort(vouchers, new Comparator<Payment>() {
                @Override
                public int compare(Payment o1, Payment o2) {
                    return o1.getPrice() - o2.getPrice();
                }
            });
        } else {
            Collections.sort(vouchers, new Comparator<Payment>() {
                @Override
                public int compare(Payment o1, Payment o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        providerField.setAdapter(providerAdapter);
        // The list is cleared before refilling so entries of the previous provider do not remain.
        productAdapter.clear();
        for (int i = 0; i < vouchers.size(); i++) {
            if (vouchers.get(i).getProviderId() == providerId) {
                productAdapter.add(vouchers.get(i));
            }
        }
    }
    
    /**
     * Writes the decoded text into targetField and closes the sheet, whose dismiss listener stops
     * the camera.
     */
    @Override
    public void handleResult(Result rawResult) {
        targetField.setText(rawResult.getText());
        if (scannerSheet != null) {
            scannerSheet.dismiss();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        String productKey;
        // The product is found by the key extra, or by the id extra when key is absent; with
        // neither, or with an unknown product, the screen backs out before any layout is set.
        if (getIntent().getStringExtra("key") != null) {
            productKey = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            productKey = getIntent().getStringExtra("id");
        } else {
            productKey = null;
        }
        if (productKey == null) {
            onBackPressed();
            return;
        }
        activityContext = this;
        repository = AppSettings.getInstance(this);
        productInfo = repository.getProduct(productKey);
        if (productInfo == null) {
            onBackPressed();
            return;
        }
        // A non-zero provider_id extra fixes the provider for this screen.
        if (getIntent().getIntExtra("provider_id",0) != 0) {
            providerLocked = true;
            providerId = getIntent().getIntExtra("provider_id",0);
        }
        setContentView(R.layout.order_activity);
    
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        toolbar.setTitle(productInfo.getName());
        new AppDatabaseHelper(activityContext).getReadableDatabase().close();
        providerNames = new HashMap<String, String>();
        // An empty adapter exists from the start so sortAndShowVouchers can set it even before
        // populateProviders runs.
        providerAdapter = new ProviderAdapter();
        // Cached vouchers and validators decide what loadAccountData must still fetch.
        vouchers = repository.getVouchers(productInfo.getId());
        validators = repository.getValidators();
        customerIdField = findViewById(R.id.customerID);
        customerIdLayout = ((TextInputLayout) customerIdField.getParent().getParent());
        phoneField = findViewById(R.id.phoneNumber);
        phoneLayout = ((TextInputLayout) phoneField.getParent().getParent());
        providerField = findViewById(R.id.provider);
        // Setup runs 200 ms after creation, in an order that matters: the list adapter first,
        // because setupInputs and populateProviders both reach it through lookupProvider or
        // sortAndShowVouchers, then cached vouchers fill the providers before the network call
        // fills whatever is missing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupProductList();
                setupInputs();
                setupActionButtons();
                if (vouchers.size() != 0) {
                    populateProviders();
                }
                loadAccountData();
            }
        }, 200);
        ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout))
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drop cached vouchers and restart the screen with the same intent
                repository.clearVouchers();
                // Restarting makes onCreate see an empty voucher cache, so loadAccountData fetches
                // vouchers again.
                startActivity(getIntent());
                finish();
            }
        });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera of an open scanner sheet while the screen is in the background;
        // onResume restarts it and re-attaches this activity as the result handler.
        if (scannerView != null) {
            scannerView.stopCamera();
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
}
