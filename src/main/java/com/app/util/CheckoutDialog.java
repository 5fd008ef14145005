/*
 * Collects and checks an order for one voucher in a bottom sheet, then posts it. The constructor
 * inflates the sheet, wires its listeners and fills the payment list from the cached settings.
 * setProduct must come next: it shows the fields the product needs and, for goods, loads saved
 * addresses and sets the quantity, which starts a courier request. Changing the quantity or
 * address clears the chosen courier and asks again, and the courierRequest counter drops replies
 * to older requests. placeOrder checks the dropdown choices and typed inputs, posts the order and
 * hands the result or any error to the OrderListener.
 */
package com.app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.network.AppDatabaseHelper;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.AppSettings;
import com.w38s.model.Filter;
import com.w38s.model.Payment;
import com.w38s.model.ProductDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The order sheet every screen buys through. It shows a voucher, asks for what its product needs
 * (phone number, customer id) and, for goods (shipping != 0), the quantity, a saved shipping
 * address and a courier, then the payment method. Buy posts api("order") and hands the new
 * transaction id to the listener.
 * The voucher comes in a Payment holder, filled as in VoucherLoadTask.
 */
public class CheckoutDialog extends BottomSheetDialog {

    /**
     * Callbacks of the screens that buy through the dialog.
     */
    public interface OrderListener {
        /**
         * The default methods do nothing, so a listener need only implement onTransactionCreated;
         * messages from a failed order are lost unless onMessage is overridden.
         */
        default void onPhoneEndIconClick(TextInputEditText input) {
        }

        default void onCustomerIdEndIconClick(TextInputEditText input) {
        }

        default void onMessage(String message) {
        }

        /**
         * Called after the sheet is dismissed, with the id from the order reply's results.
         */
        void onTransactionCreated(int transactionId);
    }

    final Activity activity;
    final AppSettings appConfig;
    final HttpRequester apiClient;
    final View view;
    final TextInputLayout phoneLayout, customerIdLayout, quantityLayout, addressLayout, courierLayout, paymentLayout;
    final TextInputEditText phoneInput, customerIdInput, quantityInput, noteInput;
    final AutoCompleteTextView addressInput, courierInput, paymentInput;
    /**
     * payments, addresses and couriers line up index for index with the names given to their
     * dropdown adapters, so a clicked position picks the matching entry.
     */
    final ArrayList<Filter> payments = new ArrayList<>();
    final ArrayList<ContentValues> addresses = new ArrayList<>();
    final ArrayList<JSONObject> couriers = new ArrayList<>();
    /**
     * Set by setProduct and null until then, which show treats as nothing to check.
     */
    Payment product;
    /**
     * Null when the product asks for no customer id; placeOrder then skips that field.
     */
    String customerIdLabel;
    /**
     * The current choices, null until picked; loadCouriers resets courier to null on every call.
     */
    Filter payment;
    ContentValues address;
    JSONObject courier;
    /**
     * Counts courier requests, so that only the reply to the latest one fills the list.
     */
    int courierRequest;
    /**
     * May be null; every callback checks it first.
     */
    OrderListener orderListener;

    public CheckoutDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        appConfig = AppSettings.getInstance(activity);
        apiClient = new HttpRequester(activity);
        view = View.inflate(activity, R.layout.checkout_dialog, null);
        phoneLayout = view.findViewById(R.id.phoneNumberLayout);
        customerIdLayout = view.findViewById(R.id.customerIdLayout);
        quantityLayout = view.findViewById(R.id.quantityLayout);
        addressLayout = view.findViewById(R.id.shippingAddressLayout);
        courierLayout = view.findViewById(R.id.courierLayout);
        paymentLayout = view.findViewById(R.id.paymentLayout);
        phoneInput = view.findViewById(R.id.phoneNumber);
        customerIdInput = view.findViewById(R.id.customerId);
        quantityInput = view.findViewById(R.id.quantity);
        noteInput = view.findViewById(R.id.note);
        addressInput = view.findViewById(R.id.shippingAddress);
        courierInput = view.findViewById(R.id.courier);
        paymentInput = view.findViewById(R.id.payment);
        setContentView(view);

        phoneLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the input itself, so it can write into the field directly.
                if (orderListener != null) orderListener.onPhoneEndIconClick(phoneInput);
            }
        });
        customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderListener != null) orderListener.onCustomerIdEndIconClick(customerIdInput);
            }
        });
        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Fires on every keystroke and on the setText in setProduct; an empty or out of range
            // quantity ends loadCouriers before anything is sent.
            @Override
            public void afterTextChanged(Editable s) {
                // The courier costs depend on the weight, so they are asked again.
                loadCouriers();
            }
        });
        addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // A new address means a new destination city, so the couriers are asked for again.
                address = addresses.get(position);
                addressLayout.setError(null);
                loadCouriers();
            }
        });
        courierInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                courier = couriers.get(position);
                courierLayout.setError(null);
            }
        });

        // Cached payments that are not disabled. The first one is picked to start with.
        ArrayList<String> paymentNames = new ArrayList<>();
        for (Filter item : appConfig.getPayments()) {
            if (!item.isDisabled()) {
                payments.add(item);
                paymentNames.add(item.getName());
            }
        }
        paymentInput.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, paymentNames));
        paymentInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                payment = payments.get(position);
                paymentLayout.setError(null);
            }
        });
        // With no enabled payment, payment stays null and Buy shows the payment error.
        if (!payments.isEmpty()) {
            payment = payments.get(0);
            paymentInput.setText(payment.getName(), false);
        }

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // design_bottom_sheet is the frame BottomSheetDialog puts the content in.
                FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // Opens fully instead of half collapsed.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Must come before show, which reads the product's shipping to decide whether to open at all,
     * and before Buy, as placeOrder reads the product without a check.
     */
    public void setProduct(Payment product) {
        this.product = product;
        ((TextView) view.findViewById(R.id.voucher)).setText(product.getName());
        ((TextView) view.findViewById(R.id.provider)).setText(product.getProviderName());
        ((TextView) view.findViewById(R.id.price)).setText(product.getPriceStr());
        // A product missing from the cache asks for a phone number only.
        ProductDetail productInfo = appConfig.getProduct(product.getProductId());
        // The phone field stays shown unless the cached product says it uses no phone number.
        phoneLayout.setVisibility(productInfo == null || productInfo.isPhoneNumberUsed() ? View.VISIBLE : View.GONE);
        customerIdLabel = productInfo == null ? null : productInfo.getCustomerIdLabel();
        customerIdLayout.setVisibility(customerIdLabel == null ? View.GONE : View.VISIBLE);
        customerIdLayout.setHint(customerIdLabel);
        // shipping != 0 marks goods: only then do the quantity, address and courier fields show
        // and load.
        if (product.getShipping() != 0) {
            quantityLayout.setVisibility(View.VISIBLE);
            addressLayout.setVisibility(View.VISIBLE);
            courierLayout.setVisibility(View.VISIBLE);
            loadAddresses();
            // Setting the quantity asks for the couriers of the first address.
            quantityInput.setText(String.valueOf(getMinQuantity()));
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        phoneInput.setText(phoneNumber);
    }

    public void setCustomerId(String customerId) {
        customerIdInput.setText(customerId);
    }

    public void setNote(String note) {
        noteInput.setText(note);
    }

    /**
     * The end icon of the customer id field: OrderActivity gives its scanner or calendar icon,
     * which its onCustomerIdEndIconClick acts on.
     */
    public void setCustomerIdEndIcon(Drawable icon) {
        customerIdLayout.setEndIconDrawable(icon);
    }

    public void setOrderListener(OrderListener orderListener) {
        this.orderListener = orderListener;
    }

    /**
     * Goods ship to a saved address; with none saved, the address screen opens on its add sheet
     * instead of this dialog.
     */
    @Override
    public void show() {
        // The check only applies to goods; for a voucher without shipping the sheet always opens.
        if (product != null && product.getShipping() != 0 && addresses.isEmpty()) {
            CustomToast.makeToast(activity, activity.getString(R.string.checkout_add_shipping_address),
                    Toast.LENGTH_LONG, CustomToast.TYPE_INFO).show();
            // The "add" extra opens the address screen on its add sheet; this dialog is not shown
            // and stays unshown until show is called again.
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
            return;
        }
        super.show();
    }

    /**
     * Rows of ShippingAddressActivity, newest first; the first one is picked to start with.
     */
    private void loadAddresses() {
        // A new helper each call, closed with its cursor once every row is copied into
        // ContentValues.
        AppDatabaseHelper helper = new AppDatabaseHelper(activity);
        Cursor cursor = helper.getReadableDatabase().rawQuery("select * from shipping_address order by id desc", null);
        ArrayList<String> names = new ArrayList<>();
        // Each row keeps every column, so city_id, phone and postal_code are there for the courier
        // request and the order.
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            addresses.add(row);
            // Label example: name A, address B, city C, province D and postal code 123 give "A -
            // B, C, D 123".
            names.add(row.getAsString("name") + " - " + row.getAsString("address") + ", "
                    + row.getAsString("city") + ", " + row.getAsString("province") + " "
                    + row.getAsString("postal_code"));
        }
        cursor.close();
        helper.close();
        addressInput.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
        // Picking the first row here means the quantity setText in setProduct finds an address and
        // asks for couriers.
        if (!addresses.isEmpty()) {
            address = addresses.get(0);
            addressInput.setText(names.get(0), false);
        }
    }

    private int getMinQuantity() {
        // A min_qty of 0 or less still needs one unit: 0 gives 1, 3 gives 3.
        return Math.max(1, product.getMinQty());
    }

    /**
     * The typed quantity, or 0 when it is not a number between min_qty and max_qty.
     */
    private int getQuantity() {
        try {
            // With min_qty 2 and max_qty 5, "3" gives 3, while "1" and "7" give 0, and "" or "x"
            // throw and give 0.
            int quantity = Integer.parseInt(text(quantityInput));
            if (quantity >= getMinQuantity() && quantity <= product.getMaxQty()) {
                return quantity;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return 0;
    }

    /**
     * Asks the "couriers" section for the chosen address's city and the weight of the quantity.
     */
    private void loadCouriers() {
        // Each call takes a new number; the reply listeners compare it with the field and do
        // nothing once a later call has started.
        final int request = ++courierRequest;
        // The old choice and list are cleared even when no request follows, so a courier chosen
        // for the old address or quantity does not pass the Buy check.
        courier = null;
        couriers.clear();
        courierInput.setText("", false);
        courierLayout.setEnabled(false);
        courierLayout.setHelperText(null);
        // No product, no shipping or no address: the courier field stays disabled and empty.
        if (product == null || product.getShipping() == 0 || address == null) {
            return;
        }
        int quantity = getQuantity();
        // An invalid quantity leaves the field disabled; placeOrder reports the quantity error
        // itself.
        if (quantity == 0) {
            return;
        }
        courierLayout.setError(null);
        courierLayout.setHelperText(activity.getString(R.string.loading));
        Map<String, String> params = appConfig.getAuthParams();
        params.put("requests[couriers][city_id]", address.getAsString("city_id"));
        // The product weight is multiplied by the quantity: 250 and 3 send 750.
        params.put("requests[couriers][weight]", String.valueOf(product.getWeight() * quantity));
        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String result) {
                // A late reply neither fills the list nor clears the loading text of the newer
                // request.
                if (request != courierRequest) return;
                courierLayout.setHelperText(null);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject section = jsonObject.optJSONObject("couriers");
                    // Any of the three failures puts a message on the field: the section's own if
                    // the section exists, else the top-level one, else the generic error.
                    if (!jsonObject.getBoolean("success") || section == null || !section.getBoolean("success")) {
                        courierLayout.setError((section == null ? jsonObject : section)
                                .optString("message", activity.getString(R.string.error)));
                        return;
                    }
                    JSONArray results = section.getJSONArray("results");
                    ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject item = results.getJSONObject(i);
                        couriers.add(item);
                        // Each entry reads "name - cost (estimation)", the estimation text made by
                        // putting etd into the estimation_ string.
                        names.add(item.getString("name") + " - " + item.getString("cost_str") + " ("
                                + activity.getString(R.string.estimation_).replace("{EST}", item.getString("etd")) + ")");
                    }
                    courierInput.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
                    // The field is enabled only once a list has arrived, so only couriers of the
                    // current request can be picked.
                    courierLayout.setEnabled(true);
                } catch (JSONException e) {
                    // A bad item halfway through would leave a partial list, so it is emptied
                    // again.
                    couriers.clear();
                    courierLayout.setError(activity.getString(R.string.error));
                }
            }

            @Override
            public void onError(String message) {
                if (request != courierRequest) return;
                courierLayout.setHelperText(null);
                courierLayout.setError(message);
            }
        });
    }

    /**
     * Checks every field (all errors show at once), then posts the order.
     */
    private void placeOrder() {
        boolean error = false;
        // Old errors are cleared first, so only the failures of this press show.
        phoneLayout.setError(null);
        customerIdLayout.setError(null);
        quantityLayout.setError(null);
        addressLayout.setError(null);
        courierLayout.setError(null);
        paymentLayout.setError(null);
        String phone = "";
        // Only a visible phone field is checked, and fewer than 4 characters after trimming is
        // refused; a hidden one sends an empty phone.
        if (phoneLayout.getVisibility() == View.VISIBLE) {
            phone = text(phoneInput);
            if (phone.length() < 4) {
                error = true;
                phoneLayout.setError(activity.getString(R.string.error_phone));
            }
        }
        String customerId = "";
        if (customerIdLabel != null) {
            customerId = text(customerIdInput);
            if (customerId.isEmpty()) {
                error = true;
                customerIdLayout.setError(activity.getString(R.string.checkout_error_customer_id)
                        .replace("{LABEL}", customerIdLabel));
            }
        }
        boolean goods = product.getShipping() != 0;
        // Non-goods always order the minimum quantity, so min_qty 0 sends 1.
        int quantity = goods ? getQuantity() : getMinQuantity();
        if (goods) {
            if (quantity == 0) {
                error = true;
                quantityLayout.setError(activity.getString(R.string.checkout_error_quantity)
                        .replace("{MIN}", String.valueOf(getMinQuantity()))
                        .replace("{MAX}", String.valueOf(product.getMaxQty())));
            }
            if (address == null) {
                error = true;
                addressLayout.setError(activity.getString(R.string.checkout_error_shipping_address));
            }
            if (courier == null) {
                error = true;
                courierLayout.setError(activity.getString(R.string.checkout_error_courier));
            }
        }
        if (payment == null) {
            error = true;
            paymentLayout.setError(activity.getString(R.string.checkout_error_payment));
        }
        if (error) {
            return;
        }

        // The order carries every field, with empty strings for a hidden phone or customer id.
        Map<String, String> params = appConfig.getAuthParams();
        params.put("voucher_id", String.valueOf(product.getId()));
        params.put("phone", phone);
        params.put("customer_id", customerId);
        params.put("quantity", String.valueOf(quantity));
        params.put("payment", payment.getId());
        params.put("note", text(noteInput));
        // Shipping fields come from the saved address row, and courier from the chosen item's id,
        // or "" if it has none.
        if (goods) {
            params.put("shipping_name", address.getAsString("name"));
            params.put("shipping_phone", address.getAsString("phone"));
            params.put("shipping_city_id", address.getAsString("city_id"));
            params.put("shipping_postal_code", address.getAsString("postal_code"));
            params.put("shipping_address", address.getAsString("address"));
            params.put("courier", courier.optString("id"));
        }
        // The loading dialog cannot be cancelled, so it covers the sheet until a reply comes.
        final LoadingDialog loadingDialog = new LoadingDialog.Builder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        apiClient.sendRequest(appConfig.buildApiUrl("order"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        int transactionId = jsonObject.getJSONObject("results").getInt("id");
                        // Only a success dismisses the sheet; on failure it stays open with the
                        // entries kept for another try.
                        dismiss();
                        if (orderListener != null) orderListener.onTransactionCreated(transactionId);
                    } else {
                        notifyError(jsonObject.optString("message", activity.getString(R.string.error)));
                    }
                } catch (JSONException e) {
                    notifyError(activity.getString(R.string.error));
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                notifyError(message);
            }
        });
    }

    /**
     * Errors go only to the listener's onMessage; the sheet itself shows no message.
     */
    private void notifyError(String message) {
        if (orderListener != null) orderListener.onMessage(message);
    }

    /**
     * Trims the text, and gives "" when the field has no Editable.
     */
    private static String text(EditText input) {
        Editable editable = input.getText();
        return editable == null ? "" : editable.toString().trim();
    }
}
