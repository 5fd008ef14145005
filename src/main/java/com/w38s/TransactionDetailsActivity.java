/*
 * Shows one transaction loaded from the server and lets the user act on it: confirm or cancel a
 * pending payment, ask for help or complain, leave or edit a testimonial, share a receipt image
 * and print the receipt on a Bluetooth printer. onCreate calls loadTransaction, which fills the
 * activity's fields (transaction, receipt, ppobProduct, bankAccount, testimonial, contentDetails
 * and others) from one batched "get" request. showTransaction then builds the views and menu
 * items, and it needs both the loaded data and the options menu, so whichever of loadTransaction
 * and onCreateOptionsMenu finishes second calls it. While the transaction is in process or waiting
 * for payment, scheduleRefresh reloads it silently every 5 seconds and restarts the activity once
 * that state ends. Printing runs from connectPrinter through showPrintDialog to the connection
 * callbacks, and sharing runs from requestShare through showShareDialog to ShareActivity, whose
 * returned image URI goes to shareImage.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.w38s.adapter.RecyclerAdapter;
import com.app.util.CheckoutDialog;
import com.app.util.ErrorDialog;
import com.app.network.BluetoothConnector;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.w38s.model.Account;
import com.w38s.model.Courier;
import com.w38s.model.Receipt;
import com.w38s.model.Filter;
import com.w38s.model.Payment;
import com.w38s.model.ProductDetail;
import com.w38s.model.ShippingAddress;
import com.w38s.model.Testimonial;
import com.w38s.model.Transaction;
import com.w38s.dialog.LoadingDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity reads context and appConfig without declaring them, so it takes them from
 * BaseActivity or a class above it.
 */
public class TransactionDetailsActivity extends BaseActivity {

    /**
     * Rebuilt by each successful loadTransaction. Nearly every other method dereferences it, so
     * they may only run after the first load has succeeded.
     */
    Transaction transaction;
    /**
     * Set only when the details carry "ppob_product". On a successful transaction it adds a pay
     * button that opens CheckoutDialog, and it keeps the share and print menu items from being
     * added.
     */
    Payment ppobProduct;
    /**
     * Looked up in appConfig by the transaction's product id. If the lookup gives null,
     * loadTransaction leaves the screen. Its customer-id label is used in the built receipt and in
     * the details card.
     */
    ProductDetail product;
    LinearLayout detailsLayout;
    MaterialButton confirmButton;
    /**
     * Comes from the batched request. When it is null or empty, verifyRecaptcha skips SafetyNet
     * and asks for the payment captcha with an empty token.
     */
    String recaptchaKey;
    /**
     * The running cooldown on confirmButton, or null when there is none. onFinish clears it, and
     * onDestroy cancels it so the timer does not touch a view after the screen is gone.
     */
    CountDownTimer confirmTimer;
    ImageView arrowView;
    /**
     * Stored by onCreateOptionsMenu. showTransaction adds items to it without a null check, so the
     * menu must exist before showTransaction runs.
     */
    Menu optionsMenu;
    /**
     * Holds the keys "account" and "name". It is non-null only when the server sent
     * "bank_account", and only then does showTransaction show the transfer details.
     */
    ArrayMap<String, String> bankAccount;
    /**
     * The price printed or shared on the receipt. It replaces every "{HARGA}" value in
     * writeReceipt and goes to ShareActivity as "harga". Both the print and the share dialog seed
     * it from the transaction's price string once and afterwards keep the user's last edit for the
     * life of this activity.
     */
    String priceText;
    Testimonial testimonial;
    /**
     * Created on the first connectPrinter call and reused after that. onBackPressed and onDestroy
     * close its socket, stop discovery and set it back to null.
     */
    BluetoothConnector printer;
    /**
     * Assigned only in onConnected and reset to null in onConnecting. showPrintDialog reads it to
     * preselect the device that is already connected.
     */
    BluetoothSocket printSocket;
    /**
     * The device picker of the print dialog that is currently open. It is null before the first
     * dialog and after Cancel, so the connection callbacks check it before use.
     */
    TextInputLayout deviceLayout;
    /**
     * The spinner of the current print dialog. It is visible while a connection attempt runs and
     * hidden when the attempt succeeds or fails.
     */
    ProgressBar progressBar;
    Button printButton;
    /**
     * Set by every successful loadTransaction, either from the server's "receipt" object or built
     * from the transaction fields. writeReceipt prints it and openShareActivity passes it to
     * ShareActivity.
     */
    Receipt receipt;
    /**
     * Label and value pairs from "content_details". When the list is non-empty and the transaction
     * has no shipping, showTransaction shows them in a list instead of the standard details card.
     */
    ArrayList<String[]> contentDetails;
    /**
     * Created in onCreate and shared by every request here except sendTestimonial, which builds
     * its own HttpRequester.
     */
    HttpRequester apiClient;
    /**
     * Pull-to-refresh restarts the activity with the same intent instead of reloading the data in
     * place.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * Its upper-cased full name becomes the receipt header whenever the user leaves the header
     * field blank, both when printing and when sharing.
     */
    Account account;
    /**
     * Starts true and is overwritten only when the reply contains "print_logo". It is passed to
     * ShareActivity.
     */
    boolean printLogo = true;
    // Set once the screen reloads itself in the background while the transaction is pending.
    boolean autoRefresh = false;

    /**
     * Sends one "get" request for the recaptcha key, account, print-logo flag, payment list, this
     * transaction's testimonial and its details, then fills the fields from the reply. When
     * autoRefresh is false a blocking loading dialog is shown and any failure leaves the screen
     * with a toast. When it is true, errors stay silent and a good reply either schedules the next
     * poll or restarts the activity.
     */
    private void loadTransaction(int transactionId) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        LoadingDialog loadingDialog = builder.build();
        // Polling reloads run without the dialog so the screen stays usable between refreshes.
        if (!autoRefresh) {
            loadingDialog.show();
        }
        Map<String, String> params = appConfig.getAuthParams();
        // The numbered keys ask for named server values with no arguments. The keyed entries below
        // pass the transaction id to the two requests that need it.
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                if (!autoRefresh) {
                    loadingDialog.dismiss();
                    CustomToast.makeToast(context, message, Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                    onBackPressed();
                }
            }

            @Override
            public void onSuccess(String response) {
                if (!autoRefresh) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject result = new JSONObject(response);
                    // This flag covers the batch as a whole. Each sub-result, such as
                    // transaction_details or testimonial, carries its own success flag, which is
                    // checked separately.
                    if (result.getBoolean("success")) {
                        recaptchaKey = result.getJSONObject("recaptcha_key").getString("result");
                        JSONObject accountData = result.getJSONObject("account").getJSONObject("results");
                        account = new Account();
                        // setBalance runs twice here, and the later call with "balance" is the
                        // value that stays.
                        account.setBalance(accountData.getInt("id"));
                        account.setUsername(accountData.getString("username"));
                        account.setFullName(accountData.getString("name"));
                        account.setEmail(accountData.getString("email"));
                        account.setPhone(accountData.getString("phone"));
                        account.setBalance(accountData.getInt("balance"));
                        account.setBirthDate(accountData.getString("balance_str"));
                        JSONObject details = result.getJSONObject("transaction_details");
                        if (details.getBoolean("success")) {
                            // Optional in the reply. When it is absent, printLogo keeps its
                            // earlier value, which is true on a fresh activity.
                            if (result.has("print_logo")) {
                                printLogo = result.getJSONObject("print_logo").getBoolean("result");
                            }
                            JSONObject data = details.getJSONObject("results");
                            JSONObject payment = data.getJSONObject("payment");
                            JSONObject productData = data.getJSONObject("product");
                            JSONObject provider = data.getJSONObject("provider");
                            JSONObject voucher = data.getJSONObject("voucher");
                            // A testimonial is read only when its sub-request succeeded and
                            // "results" is a JSON object. Any other shape leaves testimonial as it
                            // was, which is null on the first load.
                            if (result.getJSONObject("testimonial").getBoolean("success")
                                    && result.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                                JSONObject testimonialData = result.getJSONObject("testimonial").getJSONObject("results");
                                testimonial = new Testimonial();
                                testimonial.setId(testimonialData.getInt("id"));
                                testimonial.setName(testimonialData.getString("name"));
                                testimonial.setPhone(testimonialData.getString("phone"));
                                testimonial.setPublished(testimonialData.getBoolean("is_published"));
                                testimonial.setMessage(testimonialData.getString("message"));
                                testimonial.setTimestamp(testimonialData.getInt("timestamp"));
                                testimonial.setDate(testimonialData.getString("date"));
                            }
                            // An unknown product id ends the screen, because the details card and
                            // the built receipt both read the product's customer-id label.
                            product = appConfig.getProduct(productData.getString("id"));
                            if (product == null) {
                                CustomToast.makeToast(context, getString(R.string.error), Toast.LENGTH_LONG,
                                        CustomToast.TYPE_ERROR).show();
                                onBackPressed();
                                return;
                            }
                            transaction = new Transaction();
                            transaction.setId(data.getInt("id"));
                            String image = data.getString("image");
                            // An empty image falls back to a site asset named after the product
                            // id. For product id "abc" this gives the URL built from
                            // "/assets/abc.png".
                            if (image.isEmpty()) {
                                image = appConfig.buildUrl("/assets/" + productData.getString("id") + ".png");
                            }
                            transaction.setImage(image);
                            transaction.setProductId(productData.getString("id"));
                            transaction.setProductName(productData.getString("name"));
                            transaction.setProviderId(provider.getInt("id"));
                            transaction.setProviderName(provider.getString("name"));
                            transaction.setVoucherId(voucher.getInt("id"));
                            transaction.setVoucherName(voucher.getString("name"));
                            transaction.setWeight(data.getString("weight"));
                            transaction.setPaymentId(payment.getString("id"));
                            transaction.setPaymentLogo(payment.getString("logo"));
                            transaction.setPaymentName(payment.getString("name"));
                            transaction.setCustomerId(data.getString("customer_id"));
                            transaction.setPhone(data.getString("phone"));
                            transaction.setQuantity(data.getInt("quantity"));
                            transaction.setWeight(data.getString("weight"));
                            transaction.setOriginalAmount(data.getString("original_amount"));
                            transaction.setPriceStr(data.getString("price_str"));
                            transaction.setDate(data.getString("date"));
                            transaction.setStatus(data.getString("status"));
                            transaction.setSn(data.getString("sn"));
                            // The first key present among "status_info", "gg" and "error" wins. If
                            // none is present, the status info stays null, and
                            // showDetailsWithoutShipping checks for that.
                            if (data.has("status_info")) {
                                transaction.setStatusInfo(data.getString("status_info"));
                            } else if (data.has("gg")) {
                                transaction.setStatusInfo(data.getString("gg"));
                            } else if (data.has("error")) {
                                transaction.setStatusInfo(data.getString("error"));
                            }
                            transaction.setExpiredTime(data.getString("expired_time"));
                            transaction.setSuccess(data.getBoolean("is_success"));
                            transaction.setInProcess(data.getBoolean("is_in_process"));
                            transaction.setWaitingPayment(data.getBoolean("is_waiting_payment"));
                            transaction.setRefund(data.getBoolean("is_refund"));
                            transaction.setExpired(data.getBoolean("is_expired"));
                            // Assigned only when present. A later poll without "bank_account"
                            // leaves the earlier map in place.
                            if (data.has("bank_account")) {
                                bankAccount = new ArrayMap<>();
                                bankAccount.put("account", data.getJSONObject("bank_account").getString("account"));
                                bankAccount.put("name", data.getJSONObject("bank_account").getString("name"));
                            }
                            // "shipping" is an object only for shipped goods. For any other value
                            // shippingFrom stays null, and that null is what later selects the
                            // non-shipping receipt, details card and serial-number logic.
                            if (data.get("shipping") instanceof JSONObject) {
                                JSONObject shipping = data.getJSONObject("shipping");
                                JSONObject from = shipping.getJSONObject("from");
                                ShippingAddress shippingFrom = new ShippingAddress();
                                shippingFrom.setProvinceId(from.getInt("province_id"));
                                shippingFrom.setProvince(from.getString("province"));
                                shippingFrom.setCityId(from.getInt("city_id"));
                                shippingFrom.setCity(from.getString("city"));
                                transaction.setShippingFrom(shippingFrom);
                                JSONObject to = shipping.getJSONObject("to");
                                ShippingAddress shippingTo = new ShippingAddress();
                                shippingTo.setRecipientName(to.getString("name"));
                                shippingTo.setPhone(to.getString("phone"));
                                shippingTo.setProvinceId(to.getInt("province_id"));
                                shippingTo.setProvince(to.getString("province"));
                                shippingTo.setCityId(to.getInt("city_id"));
                                shippingTo.setCity(to.getString("city"));
                                shippingTo.setPostalCode(to.getString("postal_code"));
                                shippingTo.setStreet(to.getString("address"));
                                transaction.setShippingTo(shippingTo);
                                JSONObject courierData = shipping.getJSONObject("courier");
                                Courier courier = new Courier();
                                courier.setId(courierData.getString("id"));
                                courier.setName(courierData.getString("name"));
                                courier.setCost(courierData.getString("cost"));
                                courier.setEtd(courierData.getString("etd"));
                                transaction.setCourier(courier);
                                transaction.setAwbNumber(shipping.getString("awb_number"));
                                transaction.setDeliveryStatus(shipping.getString("delivery_status"));
                            }
                            // Besides building ppobProduct, the product's description is cached
                            // through saveVoucherDescriptions under its id as a string.
                            if (data.has("ppob_product")) {
                                JSONObject ppobData = data.getJSONObject("ppob_product");
                                Map<String, String> descriptions = new HashMap<>();
                                descriptions.put(String.valueOf(ppobData.getInt("id")), ppobData.getString("description"));
                                appConfig.saveVoucherDescriptions(descriptions);
                                ppobProduct = new Payment();
                                ppobProduct.setId(ppobData.getInt("id"));
                                ppobProduct.setCode(ppobData.getString("code"));
                                ppobProduct.setName(ppobData.getString("name"));
                                ppobProduct.setImage(ppobData.getString("image_thumbnail"));
                                ppobProduct.setPrice(ppobData.getInt("price"));
                                ppobProduct.setPriceStr(ppobData.getString("price_str"));
                                ppobProduct.setShipping(ppobData.getInt("shipping"));
                                ppobProduct.setWeight(ppobData.getInt("weight"));
                                ppobProduct.setMinQty(ppobData.getInt("min_qty"));
                                ppobProduct.setMaxQty(ppobData.getInt("max_qty"));
                                ppobProduct.setProductId(ppobData.getString("product_id"));
                                ppobProduct.setProviderId(ppobData.getJSONObject("provider").getInt("id"));
                                ppobProduct.setProviderName(ppobData.getJSONObject("provider").getString("name"));
                            }
                            if (data.has("receipt")) {
                                JSONObject receiptData = data.getJSONObject("receipt");
                                ArrayList<String[]> body = new ArrayList<>();
                                // Each server receipt row is an array whose first two elements are
                                // the label and the value. Any further elements are ignored.
                                JSONArray rows = receiptData.getJSONArray("body");
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONArray row = rows.getJSONArray(i);
                                    body.add(new String[]{row.getString(0), row.getString(1)});
                                }
                                receipt = new Receipt();
                                receipt.setDate(receiptData.getString("date"));
                                receipt.setTitle(receiptData.getString("title"));
                                receipt.setSubtitle(receiptData.getString("subtitle"));
                                receipt.setRows(body);
                                // A two-element "sn" array supplies the label and the value. Any
                                // other form falls back to a label chosen by product id and to the
                                // transaction's own serial number.
                                if (receiptData.has("sn") && receiptData.get("sn") instanceof JSONArray
                                        && receiptData.getJSONArray("sn").length() == 2) {
                                    receipt.setSerialNumberLabel(receiptData.getJSONArray("sn").getString(0));
                                    receipt.setSerialNumber(receiptData.getJSONArray("sn").getString(1));
                                } else {
                                    // Only the "token_pln" product gets the token label. Every
                                    // other product gets the generic serial-number label.
                                    receipt.setSerialNumberLabel(transaction.getProductId().equals("token_pln")
                                            ? getString(R.string._token_)
                                            : getString(R.string._serial_number_));
                                    receipt.setSerialNumber(transaction.getSn());
                                }
                                receipt.setFooter(receiptData.getString("footer"));
                            } else {
                                // No receipt from the server: build one from the transaction itself.
                                ArrayList<String[]> body = new ArrayList<>();
                                body.add(new String[]{getString(R.string.id), String.valueOf(transaction.getId())});
                                body.add(new String[]{getString(R.string.product),
                                        String.valueOf(transaction.getVoucherName())});
                                // For digital products the rows are id, product, an optional
                                // customer id, phone and a "{HARGA}" price placeholder.
                                // writeReceipt and ShareActivity replace that placeholder with
                                // priceText, so an edited price appears in the output.
                                if (transaction.getShippingFrom() == null) {
                                    // The customer-id row needs both a non-empty id on the
                                    // transaction and a label on the product. If either is
                                    // missing, the row is left out.
                                    if (!transaction.getCustomerId().isEmpty() && product.getCustomerIdLabel() != null) {
                                        body.add(new String[]{product.getCustomerIdLabel(),
                                                String.valueOf(transaction.getCustomerId())});
                                    }
                                    body.add(new String[]{getString(R.string.phone_number), transaction.getPhone()});
                                    body.add(new String[]{getString(R.string.price), "{HARGA}"});
                                } else {
                                    // For shipped goods the price row shows the original amount.
                                    // The row list then continues with recipient, address, weight,
                                    // quantity, courier and cost, and ends with a total that uses
                                    // the same placeholder.
                                    body.add(new String[]{getString(R.string.price), transaction.getOriginalAmount()});
                                    body.add(new String[]{getString(R.string.recipient),
                                            transaction.getShippingTo().getRecipientName()});
                                    body.add(new String[]{getString(R.string.phone_number),
                                            transaction.getShippingTo().getPhone()});
                                    // The address is put together as street, city, " - ", province
                                    // and postal code. With street "S", city "C", province "P" and
                                    // postal code "12345", it reads "S C - P 12345".
                                    String address = transaction.getShippingTo().getStreet() + " "
                                            + transaction.getShippingTo().getCity() + " - "
                                            + transaction.getShippingTo().getProvince() + " "
                                            + transaction.getShippingTo().getPostalCode();
                                    body.add(new String[]{getString(R.string.address), address});
                                    body.add(new String[]{getString(R.string.weight), transaction.getWeight()});
                                    body.add(new String[]{getString(R.string.quantity),
                                            String.valueOf(transaction.getQuantity())});
                                    body.add(new String[]{getString(R.string.delivery_service),
                                            transaction.getCourier().getName()});
                                    body.add(new String[]{getString(R.string.shipping_amount),
                                            transaction.getCourier().getCost()});
                                    body.add(new String[]{"Total Pembayaran", "{HARGA}"});
                                }
                                receipt = new Receipt();
                                receipt.setDate(transaction.getDate());
                                receipt.setTitle(getString(R.string.print_header));
                                receipt.setSubtitle("");
                                receipt.setRows(body);
                                // A successful digital transaction with a non-empty serial number
                                // gets the generic label, and otherwise the label depends on the
                                // product id. Shipped goods get an empty serial number, so
                                // writeReceipt skips the serial block.
                                if (transaction.getShippingFrom() == null) {
                                    if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
                                        receipt.setSerialNumberLabel(getString(R.string._serial_number_));
                                    } else {
                                        receipt.setSerialNumberLabel(transaction.getProductId().equals("token_pln")
                                                ? getString(R.string._token_)
                                                : getString(R.string._serial_number_));
                                    }
                                    receipt.setSerialNumber(transaction.getSn());
                                } else {
                                    receipt.setSerialNumberLabel("");
                                    receipt.setSerialNumber("");
                                }
                                receipt.setFooter(getString(R.string.print_footer));
                            }
                            // Optional in the reply. When it is absent, contentDetails keeps its
                            // earlier value.
                            if (data.has("content_details")) {
                                JSONArray rows = data.getJSONArray("content_details");
                                contentDetails = new ArrayList<>();
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONArray row = rows.getJSONArray(i);
                                    contentDetails.add(new String[]{row.getString(0), row.getString(1)});
                                }
                            }
                            // These cached payments are the list that isConfirmablePayment reads
                            // to decide whether the confirm button appears.
                            appConfig.savePayments(result.getJSONObject("payments").getJSONArray("results"));
                            // In a polling reply the fields are replaced but no views are redrawn.
                            // The only visible change comes from the restart below.
                            if (autoRefresh) {
                                // A reply that comes after the screen closed ends the polling.
                                if (isFinishing() || isDestroyed()) return;
                                // Once the transaction is neither in process nor waiting for
                                // payment, the activity restarts so the final state is shown from
                                // a fresh load.
                                if (!transaction.isInProcess() && !transaction.isWaitingPayment()) {
                                    startActivity(getIntent());
                                    finish();
                                    return;
                                }
                                // The transaction is still pending, so the next poll is scheduled
                                // 5 seconds out.
                                scheduleRefresh();
                                return;
                            }
                            // The menu items go in with the details: without a menu yet, onCreateOptionsMenu shows them.
                            if (optionsMenu != null) showTransaction();
                            return;
                        }
                        // The batch succeeded but the details request did not. This shows a toast
                        // and falls through to onBackPressed below.
                        CustomToast.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG,
                                CustomToast.TYPE_ERROR).show();
                    } else {
                        // A failed batch during polling is ignored. No new refresh is scheduled,
                        // so polling stops here.
                        if (autoRefresh) {
                            return;
                        }
                        CustomToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG,
                                CustomToast.TYPE_ERROR).show();
                    }
                    onBackPressed();
                } catch (JSONException e) {
                    // A parse error during polling is dropped silently and also schedules nothing,
                    // which likewise ends polling.
                    if (!autoRefresh) {
                        CustomToast.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Shows the help choices. The first two open the payment help form with a preset message. The
     * third sends a complaint and is enabled only for successful transactions. The fourth opens
     * ContactUsActivity. The listeners are attached in onShow, and each option closes the dialog
     * before acting.
     */
    private void showHelpDialog() {
        View view = View.inflate(context, R.layout.transaction_help_dialog, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                view.findViewById(R.id.help1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialog.dismiss();
                        showPaymentHelpForm(getString(R.string.transaction_help1));
                    }
                });
                view.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialog.dismiss();
                        showPaymentHelpForm(getString(R.string.transaction_help2));
                    }
                });
                // For a transaction that has not succeeded the complaint row stays disabled and
                // gets no listener.
                LinearLayout complaintOption = view.findViewById(R.id.help3);
                if (transaction.isSuccess()) {
                    complaintOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            dialog.dismiss();
                            sendComplaint(getResources().getString(R.string.transaction_help3));
                        }
                    });
                } else {
                    complaintOption.setEnabled(false);
                }
                view.findViewById(R.id.help4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialog.dismiss();
                        // Only the id, image, names and status are copied into a new Transaction,
                        // so ContactUsActivity receives a small extra instead of the full loaded
                        // object.
                        Transaction summary = new Transaction();
                        summary.setId(transaction.getId());
                        summary.setImage(transaction.getImage());
                        summary.setProductName(transaction.getProductName());
                        summary.setProviderName(transaction.getProviderName());
                        summary.setVoucherName(transaction.getVoucherName());
                        summary.setStatus(transaction.getStatus());
                        Intent intent = new Intent(context, ContactUsActivity.class);
                        intent.putExtra("transaction", summary);
                        startActivity(intent);
                    }
                });
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Opens a bottom-sheet form for bank, account name, account number, amount and transfer date,
     * and sends them together with the chosen help message as one feedback text. It refuses to
     * open while the feedback rate limit is active.
     */
    private void showPaymentHelpForm(String message) {
        long lastFeedbackTime = appConfig.getLastSendFeedback();
        // Times are in seconds. If the last send is later than now minus 120, feedback went out
        // within the last two minutes. For example, with now 1000 and last 900, 900 is greater
        // than 880, so the form is blocked.
        long limit = System.currentTimeMillis() / 1000L - 120L;
        if (lastFeedbackTime > limit) {
            CustomToast.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG,
                    CustomToast.TYPE_WARNING).show();
            return;
        }
        View view = View.inflate(context, R.layout.payment_help_dialog, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        AutoCompleteTextView bankName = view.findViewById(R.id.bankName);
        TextInputEditText accountName = view.findViewById(R.id.accountName);
        TextInputEditText accountNumber = view.findViewById(R.id.accountNumber);
        TextInputEditText amount = view.findViewById(R.id.amount);
        TextInputEditText date = view.findViewById(R.id.date);
        MaterialButton sendButton = view.findViewById(R.id.button);
        String[] banks = {"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA",
                "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS",
                "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
        // The fixed list only feeds the dropdown suggestions. The field is still an editable text
        // box, so any bank name can be typed.
        bankName.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks));
        // TYPE_NULL keeps the keyboard closed. The date is entered only through the calendar
        // dialog.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View focusedView, boolean hasFocus) {
                if (hasFocus) {
                    CalendarView calendarView = new CalendarView(context);
                    // The maximum date is the current moment, so future transfer dates cannot be
                    // picked.
                    calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    Dialog dialog = new MaterialAlertDialogBuilder(context)
                            .setTitle(R.string.transfer_date).setView(calendarView)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Clearing the focus lets the next tap on the field gain focus again
                            // and reopen the calendar.
                            date.clearFocus();
                        }
                    }).create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface shownDialog) {
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView calendar, int year, int month,
                                                                int dayOfMonth) {
                                    // Builds the date as day-month-year with two-digit day and
                                    // month. CalendarView months start at zero, hence the +1. For
                                    // example, day 5 and month 2 give "05-03-" followed by the
                                    // year.
                                    String day = String.valueOf(dayOfMonth);
                                    String monthText = String.valueOf(month + 1);
                                    String yearText = String.valueOf(year);
                                    String formatted = (day.length() == 1 ? "0" + day : day) + "-"
                                            + (monthText.length() == 1 ? "0" + monthText : monthText) + "-" + yearText;
                                    date.setText(formatted);
                                    shownDialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            }
        });
        BottomSheetDialog sheet = new BottomSheetDialog(context);
        sheet.setContentView(view);
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog shownSheet = (BottomSheetDialog) dialogInterface;
                // The peek height is set to the form's own height so the sheet opens fully
                // expanded instead of half-collapsed.
                FrameLayout bottomSheet = shownSheet.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        shownSheet.dismiss();
                    }
                });
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        int transactionId = transaction.getId();
                        String bank = bankName.getText().toString();
                        Editable nameText = accountName.getText();
                        // These checks make the click throw if an input returns a null Editable,
                        // instead of sending a message with missing parts.
                        Objects.requireNonNull(nameText);
                        String name = nameText.toString();
                        Editable numberText = accountNumber.getText();
                        Objects.requireNonNull(numberText);
                        String number = numberText.toString();
                        Editable amountText = amount.getText();
                        Objects.requireNonNull(amountText);
                        String amountValue = amountText.toString();
                        Editable dateText = date.getText();
                        Objects.requireNonNull(dateText);
                        // The text starts with the transaction id and the chosen help message,
                        // then adds one labelled line per field. The date line uses whatever the
                        // calendar wrote, and it may be empty.
                        String feedback = "Komplain Transaksi ID: " + transactionId + " > " + message + "\nBANK: " + bank
                                + "\nNAMA: " + name + "\nNO. REK: " + number + "\nJUMLAH: " + amountValue
                                + "\nTANGGAL: " + dateText.toString();
                        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
                        builder.setMessage(getString(R.string.processing));
                        builder.setCancelable(false);
                        LoadingDialog sendingDialog = builder.build();
                        sendingDialog.show();
                        Map<String, String> params = appConfig.getAuthParams();
                        params.put("message", feedback);
                        // Both feedback paths in this activity send invoice_id "0" with the
                        // message.
                        params.put("invoice_id", "0");
                        apiClient.sendRequest(appConfig.buildApiUrl("send-feedback"), params,
                                new HttpRequester.RequestListener() {
                            @Override
                            public void onError(String error) {
                                sendingDialog.dismiss();
                                ErrorDialog.showErrorDialog(context, error, false);
                            }

                            @Override
                            public void onSuccess(String response) {
                                sendingDialog.dismiss();
                                try {
                                    JSONObject result = new JSONObject(response);
                                    if (result.getBoolean("success")) {
                                        // The sheet closes only on success. The send time is then
                                        // saved in seconds for the two-minute check above.
                                        dialogInterface.dismiss();
                                        appConfig.saveLastSendFeedback(System.currentTimeMillis() / 1000L);
                                        CustomToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG,
                                                CustomToast.TYPE_SUCCESS).show();
                                    } else {
                                        ErrorDialog.showErrorDialog(context, result.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                                }
                            }
                        });
                    }
                });
            }
        });
        sheet.show();
    }

    /**
     * Returns true when any device in the list has exactly the given address. An empty list gives
     * false.
     */
    final boolean containsDevice(ArrayList<BluetoothDevice> devices, String address) {
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the payment list cached by loadTransaction. It returns true only for an entry whose id
     * equals paymentId and whose confirm-button flag is set. An unknown id gives false.
     */
    private boolean isConfirmablePayment(String paymentId) {
        ArrayList<Filter> payments = appConfig.getPayments();
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getId().equals(paymentId) && payments.get(i).isConfirmButton()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the connector and its listener once, then asks it to set up the adapter again on
     * every call. The adapter-ready callback opens showPrintDialog with the bonded devices. A
     * disabled adapter starts the system enable request 1001, which onActivityResult handles, and
     * a missing adapter shows a toast.
     */
    private void connectPrinter() {
        if (printer == null) {
            (printer = new BluetoothConnector()).setListener(new BluetoothConnector.ConnectionListener() {
                @Override
                public void onConnectionFailed(BluetoothDevice device, IOException e) {
                    // This callback touches views, so it posts the work to the UI thread before
                    // hiding the spinner and showing the error on the device picker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (deviceLayout != null) {
                                deviceLayout.setError(getString(R.string.connecting_failed));
                                deviceLayout.setErrorEnabled(true);
                                deviceLayout.setEnabled(true);
                            }
                        }
                    });
                }

                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    showPrintDialog(printer.getBondedDevices());
                }

                @Override
                public void onBluetoothDisabled() {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 1001);
                }

                @Override
                public void onAdapterUnavailable() {
                    CustomToast.makeToast(context, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT,
                            CustomToast.TYPE_ERROR).show();
                }

                @Override
                public void onConnecting() {
                    // The old socket reference is dropped as soon as a new attempt starts, so the
                    // dialog does not treat a previous connection as current.
                    printSocket = null;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(false);
                    }
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(false);
                    }
                }

                @Override
                public void onConnected(BluetoothSocket socket) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The connected device's address is saved as "print_device" so the
                            // next print dialog preselects and reconnects to it.
                            appConfig.getPreferences().edit()
                                    .putString("print_device", socket.getRemoteDevice().getAddress()).apply();
                            printSocket = socket;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (printButton != null) {
                                printButton.setEnabled(true);
                            }
                            if (deviceLayout != null) {
                                deviceLayout.setErrorEnabled(false);
                                deviceLayout.setEnabled(true);
                            }
                        }
                    });
                }
            });
        }
        printer.initAdapter();
    }

    /**
     * Builds the print dialog with price, paper size, header, footer and a bonded-device picker.
     * It preselects the connected or last-used printer and may start connecting at once. The Print
     * and Search buttons are wired later by BluetoothDialogOnShow, which also receives the input
     * views.
     */
    private void showPrintDialog(ArrayList<BluetoothDevice> devices) {
        View view = View.inflate(context, R.layout.print_share_dialog, null);
        TextInputEditText priceInput = view.findViewById(R.id.price);
        AutoCompleteTextView paperSize = view.findViewById(R.id.paperSize);
        TextInputEditText headerInput = view.findViewById(R.id.header);
        TextInputEditText footerInput = view.findViewById(R.id.footer);
        // The paper size, header and footer fields are made visible when the "print_show_form"
        // preference is true, which is the default. Otherwise they keep their layout visibility.
        if (appConfig.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) paperSize.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) headerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        String price;
        // A price edited earlier in this activity wins over the transaction's price string, which
        // is used only while priceText is null or empty.
        if (priceText != null && !priceText.isEmpty()) {
            price = priceText;
        } else {
            price = transaction.getPriceStr();
        }
        priceText = price;
        priceInput.setText(price);
        AutoCompleteTextView deviceInput = view.findViewById(R.id.devices);
        (deviceLayout = (TextInputLayout) deviceInput.getParent().getParent()).setVisibility(View.VISIBLE);
        progressBar = view.findViewById(R.id.progressBar);
        String savedDevice = appConfig.getPreferences().getString("print_device", "");
        String savedSize = appConfig.getPreferences().getString("print_size", "58mm");
        String savedHeader = appConfig.getPreferences().getString("print_header", "");
        String savedFooter = appConfig.getPreferences().getString("print_footer", "");
        paperSize.setText(savedSize);
        paperSize.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                appConfig.getPrinterSizes()));
        headerInput.setText(savedHeader);
        footerInput.setText(savedFooter);
        ArrayList<String> deviceNames = new ArrayList<>();
        // deviceNames is index-aligned with devices, so picker position i maps to devices.get(i).
        // A device without a name is listed by its address.
        for (int i = 0; i < devices.size(); i++) {
            deviceNames.add(devices.get(i).getName() != null ? devices.get(i).getName() : devices.get(i).getAddress());
            // The device already connected is only preselected. Failing that, the saved device is
            // preselected and reconnected, and an open socket to a different device is closed
            // first.
            if (printSocket != null && printSocket.isConnected()
                    && printSocket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
                deviceInput.setText(deviceNames.get(i));
            } else if (devices.get(i).getAddress().equals(savedDevice)) {
                // Reconnect to the last used printer.
                deviceInput.setText(deviceNames.get(i));
                if (printSocket != null && printSocket.isConnected()) {
                    printer.closeSocket();
                }
                // Discovery is cancelled before connecting, because a running Bluetooth discovery
                // slows a connection down.
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect(devices.get(i));
            }
        }
        // With no bonded devices the picker is disabled, so the user has nothing to choose.
        if (deviceNames.size() == 0) {
            deviceLayout.setEnabled(false);
        }
        deviceInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        deviceInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                progressBar.setVisibility(View.VISIBLE);
                // A selection re-sets the adapter with the full name list and starts a connection
                // to the device at the chosen position.
                deviceInput.setAdapter(new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_dropdown_item, deviceNames));
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect(devices.get(position));
            }
        });
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setCancelable(false);
        builder.setView(view);
        // The neutral and positive buttons get no listener here. BluetoothDialogOnShow wires
        // them when the dialog is shown, so the dialog can stay open.
        builder.setNeutralButton(R.string.search2, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel drops the deviceLayout reference, so later connection callbacks skip the
                // closed dialog's views.
                deviceLayout = null;
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
            }
        });
        builder.setPositiveButton(R.string.print, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new BluetoothDialogOnShow(this, deviceNames, deviceInput, view, dialog, devices,
                priceInput, headerInput, footerInput));
        dialog.show();
    }

    /**
     * Sends the recaptcha token, which may be empty, together with the payment id. On success it
     * decodes the returned token into a field name and value and shows the captcha image for the
     * user to answer. Every failure shows an error dialog.
     */
    private void requestPaymentCaptcha(String token) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> params = appConfig.getAuthParams();
        params.put("requests[payment_captcha][payment]", transaction.getPaymentId());
        params.put("requests[payment_captcha][token]", token);
        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialog.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        JSONObject captcha = result.getJSONObject("payment_captcha");
                        if (captcha.getBoolean("success")) {
                            // The token decodes to "field:value" and is sent back with the captcha answer.
                            byte[] decoded = Base64.decode(captcha.getJSONObject("results").getString("token"),
                                    Base64.DEFAULT);
                            // The first part is used as a parameter name and the second as its
                            // value, and both are posted with the captcha answer by
                            // confirmPayment.
                            String[] parts = new String(decoded).split(":");
                            showCaptchaDialog(captcha.getJSONObject("results").getString("captcha"), parts[0], parts[1]);
                        } else {
                            ErrorDialog.showErrorDialog(context, captcha.getString("message"), false);
                        }
                    } else {
                        ErrorDialog.showErrorDialog(context, result.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Sends a one-line complaint that names the transaction id. On success the time is saved, so
     * the two-minute limit in showPaymentHelpForm also covers it.
     */
    private void sendComplaint(String message) {
        String feedback = "Komplain Transaksi ID: " + transaction.getId() + " > " + message;
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> params = appConfig.getAuthParams();
        params.put("message", feedback);
        params.put("invoice_id", "0");
        apiClient.sendRequest(appConfig.buildApiUrl("send-feedback"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                ErrorDialog.showErrorDialog(context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        appConfig.saveLastSendFeedback(System.currentTimeMillis() / 1000L);
                        CustomToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG,
                                CustomToast.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialog.showErrorDialog(context, result.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Sends or replaces this transaction's testimonial. On success the activity restarts, so the
     * reload shows the saved testimonial. This method builds its own HttpRequester instead of
     * apiClient.
     */
    final void sendTestimonial(String message) {
        // When the text equals the existing testimonial, nothing is sent and no dialog or message
        // appears.
        if (testimonial != null && testimonial.getMessage().equals(message)) {
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> params = appConfig.getAuthParams();
        params.put("message", message);
        params.put("transaction_id", String.valueOf(transaction.getId()));
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("send-testimonial"), params,
                new HttpRequester.RequestListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                ErrorDialog.showErrorDialog(context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        CustomToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG,
                                CustomToast.TYPE_SUCCESS).show();
                        // finish and startActivity here run in the opposite order to the other
                        // restarts, and the result is the same fresh copy of this screen.
                        finish();
                        startActivity(getIntent());
                    } else {
                        ErrorDialog.showErrorDialog(context, result.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Schedules a single reload 5000 ms later on the current thread's looper. Each successful
     * polling reply schedules the next one, which forms the chain.
     */
    private void scheduleRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A closed screen polls no more (its reload would open it again).
                if (isFinishing()) return;
                // Once set, the flag stays true, so this reload and every later one run silently.
                autoRefresh = true;
                loadTransaction(transaction.getId());
            }
        }, 5000L);
    }

    /**
     * Opens ShareActivity to render the receipt as an image. Request code 543 brings its
     * "image_uri" result back to onActivityResult. The file name is the translated title, a dash,
     * the id and ".png", and a blank header falls back to the account's upper-cased full name.
     */
    private void openShareActivity(String header, String footer) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("file_name", getString(R.string.transaction_details) + "-" + transaction.getId() + ".png");
        intent.putExtra("header", header.isEmpty() ? account.getFullName().toUpperCase() : header);
        intent.putExtra("footer", footer);
        intent.putExtra("harga", priceText);
        intent.putExtra("data", receipt);
        intent.putExtra("print_logo", printLogo);
        startActivityForResult(intent, 543);
    }

    private void shareImage(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // From Android N on, file URIs cannot be shared this way. The read grant lets the
        // receiving app open the content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Reuses the print layout for sharing. Only price, header and footer are shown, because paper
     * size and device are never made visible here. Next saves the trimmed header and footer to the
     * same preferences the print dialog reads, and then opens ShareActivity.
     */
    private void showShareDialog() {
        // A price edited earlier in this session is kept, as in the print dialog.
        if (priceText == null || priceText.isEmpty()) priceText = transaction.getPriceStr();
        View view = View.inflate(context, R.layout.print_share_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.share);
        ((ImageView) view.findViewById(R.id.icon))
                .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_share_white_24dp));
        TextInputEditText priceInput = view.findViewById(R.id.price);
        TextInputEditText headerInput = view.findViewById(R.id.header);
        TextInputEditText footerInput = view.findViewById(R.id.footer);
        if (appConfig.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) headerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footerInput.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        priceInput.setText(priceText);
        priceInput.setSelection(priceText.length());
        headerInput.setText(appConfig.getPreferences().getString("print_header", ""));
        footerInput.setText(appConfig.getPreferences().getString("print_footer", ""));
        new MaterialAlertDialogBuilder(context).setView(view).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {}
        }).setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // An empty price field keeps the previous priceText instead of clearing it.
                if (priceInput.getText() != null && !priceInput.getText().toString().isEmpty()) {
                    priceText = priceInput.getText().toString();
                }
                Editable headerText = headerInput.getText();
                String footer = "";
                String header;
                // With a blank header the stored "print_header" preference is left unchanged and
                // an empty header is passed on, so the account name is used.
                if (headerText != null && !headerInput.getText().toString().isEmpty()) {
                    // The header is limited to 32 characters, the footer to 160.
                    if (headerInput.getText().length() > 32) {
                        header = headerInput.getText().toString().substring(0, 32);
                    } else {
                        header = headerInput.getText().toString();
                    }
                    (!header.isEmpty() ? appConfig.getPreferences().edit().putString("print_header", header)
                            : appConfig.getPreferences().edit().remove("print_header")).apply();
                } else {
                    header = "";
                }
                if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
                    // The footer is cut to 160 characters, so a 200-character footer keeps its
                    // first 160. A blank footer is passed as empty, and the stored preference is
                    // left unchanged.
                    footer = footerInput.getText().length() > 160
                            ? footerInput.getText().toString().substring(0, 160)
                            : footerInput.getText().toString();
                    (!footer.isEmpty() ? appConfig.getPreferences().edit().putString("print_footer", footer)
                            : appConfig.getPreferences().edit().remove("print_footer")).apply();
                }
                openShareActivity(header, footer);
            }
        }).show();
    }

    /**
     * Shows the server's captcha image and sends the answer through confirmPayment. Anything other
     * than a data URI ends with an error toast.
     */
    private void showCaptchaDialog(String image, String fieldName, String fieldValue) {
        if (!image.startsWith("data:image/")) {
            CustomToast.makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            return;
        }
        View view = View.inflate(context, R.layout.captcha_dialog, null);
        ImageView imageView = view.findViewById(R.id.image);
        TextInputEditText codeInput = view.findViewById(R.id.code);
        // Only the PNG and JPEG data-URI prefixes are removed before Base64 decoding, and the
        // remaining bytes are decoded into the bitmap.
        byte[] bytes = Base64.decode(image.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""),
                Base64.DEFAULT);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        new MaterialAlertDialogBuilder(context).setTitle(R.string.security_code)
                .setMessage(getString(R.string.security_code_message)).setView(view)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Answers shorter than 3 characters are rejected with a toast and not sent. The
                // dialog closes either way, so the user must press confirm again to get a new
                // captcha.
                if (codeInput.getText() != null && codeInput.getText().length() >= 3) {
                    confirmPayment(codeInput.getText().toString(), fieldName, fieldValue);
                } else {
                    CustomToast.makeToast(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT,
                            CustomToast.TYPE_ERROR).show();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {}
        }).setCancelable(false).show();
    }

    /**
     * Shows the stored testimonial read-only. Edit opens showEditTestimonialForm, and the buttons
     * are wired once the dialog is shown.
     */
    private void showTestimonialDialog() {
        View view = View.inflate(context, R.layout.transaction_review_dialog, null);
        TextView userView = view.findViewById(R.id.user);
        TextView phoneView = view.findViewById(R.id.phoneNumber);
        TextView dateView = view.findViewById(R.id.date);
        TextView messageView = view.findViewById(R.id.message);
        userView.setText(testimonial.getName());
        phoneView.setText(testimonial.getPhone());
        dateView.setText(testimonial.getDate());
        messageView.setText(testimonial.getMessage());
        MaterialButton closeButton = view.findViewById(R.id.close);
        MaterialButton editButton = view.findViewById(R.id.edit);
        long now = System.currentTimeMillis() / 1000L;
        // A testimonial can only be edited within two days.
        if (testimonial.getTimestamp() + 172800 < now) {
            editButton.setVisibility(View.GONE);
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialogInterface.dismiss();
                    }
                });
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialogInterface.dismiss();
                        showEditTestimonialForm();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Disables confirmButton for the given number of seconds and counts down in its label, then
     * restores the plain label and enables it. confirmTimer is replaced without stopping a timer
     * that may still be running.
     */
    private void startConfirmCooldown(int seconds) {
        confirmButton.setEnabled(false);
        (confirmTimer = new CountDownTimer(seconds * 1000, 1000L) {
            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                confirmTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so with 29,900 ms left the label shows 29.
                long secondsLeft = millisUntilFinished / 1000L;
                String label = getString(R.string.payment_confirm) + " (" + secondsLeft + ")";
                confirmButton.setText(label);
            }
        }).start();
    }

    /**
     * Opens an empty testimonial form. MessageDialogOnShow wires the close and send buttons when
     * the dialog appears. Back and outside taps do not close it.
     */
    private void showTestimonialForm() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);
        TextInputEditText messageInput = view.findViewById(R.id.message);
        MaterialButton closeButton = view.findViewById(R.id.close);
        MaterialButton sendButton = view.findViewById(R.id.send);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new MessageDialogOnShow(this, closeButton, sendButton, messageInput));
        dialog.show();
    }

    // The arrow bounces by alternating these two animations.
    private void animateArrowDown(int distance) {
        // The two methods call each other from onAnimationEnd, so the arrow bounces until onDestroy
        // cancels it. Each half of the bounce takes 600 ms.
        arrowView.animate().translationY(distance).alpha(1.0F).setDuration(600L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateArrowUp(distance);
            }
        });
    }

    /**
     * Moves the arrow back to its resting position, then starts the downward half again.
     */
    private void animateArrowUp(int distance) {
        arrowView.animate().translationY(0.0F).alpha(1.0F).setDuration(600L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateArrowDown(distance);
            }
        });
    }

    /**
     * Loads the courier tracking page for this transaction id and air waybill number into a bottom
     * sheet. shouldOverrideUrlLoading returns true, so links tapped inside the page do not
     * navigate, and the WebView stays on that page.
     */
    private void showDeliveryStatus() {
        View view = View.inflate(context, R.layout.delivery_status_dialog, null);
        WebView webView = view.findViewById(R.id.webView);
        // The WebView identifies itself with the plain user-agent string "WebView".
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return true;
            }
        });
        webView.loadUrl(appConfig.buildUrl("status-pengiriman/trx/" + transaction.getId() + "/"
                + transaction.getAwbNumber()));
        BottomSheetDialog sheet = new BottomSheetDialog(context);
        sheet.setContentView(view);
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface)
                        .findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        sheet.show();
    }

    /**
     * Fills the details card for transactions without shipping. The product label avoids repeating
     * names: the provider is prefixed only if the voucher name does not already contain it, and
     * the product name is prefixed likewise, ignoring case. Provider "P", voucher "X 10" and
     * product "Q" give "Q P X 10".
     */
    private void showDetailsWithoutShipping() {
        View view = View.inflate(context, R.layout.transaction_details_no_shipping, null);
        ((TextView) view.findViewById(R.id.transactionId)).setText(String.valueOf(transaction.getId()));
        String voucherName;
        if (!transaction.getVoucherName().toLowerCase().contains(transaction.getProviderName().toLowerCase())) {
            voucherName = transaction.getProviderName() + " " + transaction.getVoucherName();
        } else {
            voucherName = transaction.getVoucherName();
        }
        String productName = !voucherName.toLowerCase().contains(transaction.getProductName().toLowerCase())
                ? transaction.getProductName() + " " + voucherName : voucherName;
        ((TextView) view.findViewById(R.id.product)).setText(productName);
        ((TextView) view.findViewById(R.id.price)).setText(transaction.getPriceStr());
        // The customer-id row appears only when the transaction has a customer id.
        if (!transaction.getCustomerId().isEmpty()) {
            ((TextView) view.findViewById(R.id.customerIdLabel)).setText(product.getCustomerIdLabel());
            ((TextView) view.findViewById(R.id.customerId)).setText(transaction.getCustomerId());
            view.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
        }
        // A success with a serial number shows the serial number, and a failure with status info
        // shows that info. A success without a serial number shows neither row.
        if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
            ((TextView) view.findViewById(R.id.sn)).setText(transaction.getSn());
            view.findViewById(R.id.snLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.snDivider).setVisibility(View.VISIBLE);
        } else if (!transaction.isSuccess() && transaction.getStatusInfo() != null
                && !transaction.getStatusInfo().isEmpty()) {
            ((TextView) view.findViewById(R.id.keterangan)).setText(transaction.getStatusInfo());
            view.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.phoneNumber)).setText(transaction.getPhone());
        ((TextView) view.findViewById(R.id.payment)).setText(transaction.getPaymentName());
        ((TextView) view.findViewById(R.id.status)).setText(transaction.getStatus());
        ((TextView) view.findViewById(R.id.date)).setText(transaction.getDate());
        detailsLayout.addView(view);
    }

    /**
     * Fills the details card for shipped goods. The price row shows the original amount and the
     * amount row the final price string. The status row opens the tracking sheet.
     */
    private void showDetailsWithShipping() {
        View view = View.inflate(context, R.layout.transaction_details_with_shipping, null);
        ((TextView) view.findViewById(R.id.transactionId)).setText(String.valueOf(transaction.getId()));
        ((TextView) view.findViewById(R.id.product)).setText(transaction.getVoucherName());
        ((TextView) view.findViewById(R.id.weight)).setText(transaction.getWeight());
        ((TextView) view.findViewById(R.id.price)).setText(transaction.getOriginalAmount());
        ((TextView) view.findViewById(R.id.quantity)).setText(String.valueOf(transaction.getQuantity()));
        ((TextView) view.findViewById(R.id.amount)).setText(transaction.getPriceStr());
        ((TextView) view.findViewById(R.id.payment)).setText(transaction.getPaymentName());
        ((TextView) view.findViewById(R.id.date)).setText(transaction.getDate());
        String shippingFrom = transaction.getShippingFrom().getCity() + " - " + transaction.getShippingFrom().getProvince();
        ((TextView) view.findViewById(R.id.shippingFrom)).setText(shippingFrom);
        ((TextView) view.findViewById(R.id.courierName)).setText(transaction.getCourier().getName());
        ((TextView) view.findViewById(R.id.shippingAmount)).setText(transaction.getCourier().getCost());
        // "{EST}" in the string resource is replaced with the courier's delivery estimate.
        String estimation = getString(R.string.estimation_).replace("{EST}", transaction.getCourier().getEtd());
        ((TextView) view.findViewById(R.id.etd)).setText(estimation);
        ((TextView) view.findViewById(R.id.awbNumber)).setText(transaction.getAwbNumber());
        // Underscores become spaces and the text is upper-cased, so "in_transit" is shown as "IN
        // TRANSIT".
        String deliveryStatus = transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
        ((TextView) view.findViewById(R.id.status)).setText(deliveryStatus);
        view.findViewById(R.id.viewStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                showDeliveryStatus();
            }
        });
        ((TextView) view.findViewById(R.id.shippingReceiver)).setText(transaction.getShippingTo().getRecipientName());
        ((TextView) view.findViewById(R.id.shippingPhone)).setText(transaction.getShippingTo().getPhone());
        String address = transaction.getShippingTo().getStreet() + " " + transaction.getShippingTo().getCity() + " - "
                + transaction.getShippingTo().getProvince() + " " + transaction.getShippingTo().getPostalCode();
        ((TextView) view.findViewById(R.id.shippingAddress)).setText(address);
        detailsLayout.addView(view);
    }

    /**
     * Builds the screen from the loaded fields and adds menu items. It adds views and items each
     * time it runs, so it must run only once per activity. A transaction waiting for payment whose
     * payment id is outside the fixed transfer list is opened on the website instead, and this
     * activity finishes.
     */
    private void showTransaction() {
        String[] transferPayments = {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri",
                "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};
        // Other pending payments are handled on the website.
        if (transaction.isWaitingPayment() && !Arrays.asList(transferPayments).contains(transaction.getPaymentId())) {
            appConfig.openUrl(appConfig.buildUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();
            return;
        }
        // Revealing the content here is also the marker onCreateOptionsMenu checks, so it does not
        // call this method a second time.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        // Tapping the product opens ProductDetailsActivity for the same voucher, prefilled with
        // the phone number and the customer id when there is one.
        findViewById(R.id.productLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("phoneNumber", transaction.getPhone());
                if (!transaction.getCustomerId().isEmpty()) {
                    intent.putExtra("customerId", transaction.getCustomerId());
                }
                intent.putExtra("id", transaction.getVoucherId());
                startActivity(intent);
            }
        });
        ((TextView) findViewById(R.id.voucher)).setText(transaction.getVoucherName());
        String providerText = transaction.getProductName() + " / " + transaction.getProviderName();
        ((TextView) findViewById(R.id.provider)).setText(providerText);
        if (transaction.getShippingFrom() != null) {
            showDetailsWithShipping();
        } else {
            // Non-empty contentDetails replace the standard card, and the recycler's card is
            // reached two parents up.
            if (contentDetails != null && contentDetails.size() != 0) {
                findViewById(R.id.details).setVisibility(View.GONE);
                RecyclerView recyclerView = findViewById(R.id.recyclerView);
                ((MaterialCardView) recyclerView.getParent().getParent()).setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(new RecyclerAdapter(contentDetails));
            } else {
                showDetailsWithoutShipping();
            }
        }
        // A successful transaction gets the footer with help and testimonial actions and hides the
        // plain help button. Any other transaction keeps that button, which opens the same help
        // dialog.
        if (transaction.isSuccess()) {
            findViewById(R.id.footerContent).setVisibility(View.VISIBLE);
            findViewById(R.id.help).setVisibility(View.GONE);
            findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    showHelpDialog();
                }
            });
            // A different icon marks that a testimonial already exists, and tapping then shows it
            // instead of the empty form.
            if (testimonial != null) {
                ((ImageView) findViewById(R.id.testimonialIcon))
                        .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_black_24dp));
            }
            findViewById(R.id.testimonial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    if (testimonial != null) {
                        showTestimonialDialog();
                    } else {
                        showTestimonialForm();
                    }
                }
            });
            if (ppobProduct != null) {
                Button payButton = findViewById(R.id.payButton);
                // "{AMOUNT}" in the button label is replaced with the product's price string.
                payButton.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}", ppobProduct.getPriceStr()));
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        CheckoutDialog checkoutDialog = new CheckoutDialog(TransactionDetailsActivity.this);
                        checkoutDialog.setProduct(ppobProduct);
                        checkoutDialog.setPhoneNumber(transaction.getPhone());
                        checkoutDialog.setCustomerId(transaction.getCustomerId());
                        checkoutDialog.setOrderListener(new CheckoutDialog.OrderListener() {
                            @Override
                            public void onPhoneEndIconClick(TextInputEditText input) {
                                input.setText(transaction.getPhone());
                            }

                            @Override
                            public void onCustomerIdEndIconClick(TextInputEditText input) {
                                input.setText(transaction.getCustomerId());
                            }

                            @Override
                            public void onMessage(String message) {
                                ErrorDialog.showErrorDialog(context, message, false);
                            }

                            // A new order replaces this screen with the details of the created
                            // transaction.
                            @Override
                            public void onTransactionCreated(int transactionId) {
                                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                intent.putExtra("id", transactionId);
                                startActivity(intent);
                                finish();
                            }
                        });
                        checkoutDialog.show();
                    }
                });
                findViewById(R.id.payButtonLayout).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    showHelpDialog();
                }
            });
        }
        // While payment is pending, the transaction can be cancelled from the overflow menu.
        // Transfer instructions appear when bankAccount is set, and the confirm button when the
        // payment allows confirmation.
        if (transaction.isWaitingPayment()) {
            MenuItem cancelItem = optionsMenu.add(getString(R.string.cancel_transaction));
            cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmCancelTransaction();
                    return true;
                }
            });
            if (bankAccount != null) {
                TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(transaction.getPaymentName());
                // The logo replaces the payment name only after it has loaded. A failed load
                // leaves the name visible.
                if (!transaction.getPaymentLogo().isEmpty()) {
                    ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    Picasso.get().load(transaction.getPaymentLogo()).into(paymentLogo, new Callback() {
                        @Override
                        public void onError(Exception e) {}

                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            paymentName.setVisibility(View.GONE);
                        }
                    });
                }
                TextView accountView = findViewById(R.id.account);
                accountView.setText(bankAccount.get("account"));
                // Tapping the account number or the amount copies it to the clipboard. A null
                // clipboard service skips the copy without any message.
                accountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.account_number),
                                    bankAccount.get("account")));
                            CustomToast.makeToast(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT,
                                    CustomToast.TYPE_SUCCESS).show();
                        }
                    }
                });
                ((TextView) findViewById(R.id.accountName)).setText(bankAccount.get("name"));
                TextView paymentAmount = findViewById(R.id.paymentAmount);
                paymentAmount.setText(transaction.getPriceStr());
                paymentAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.transfer_amount),
                                    transaction.getPriceStr()));
                            CustomToast.makeToast(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT,
                                    CustomToast.TYPE_SUCCESS).show();
                        }
                    }
                });
                ((TextView) findViewById(R.id.transfer_help))
                        .setText(getResources().getString(R.string.transfer_help)
                        .replace("{DATE}", transaction.getExpiredTime()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            if (isConfirmablePayment(transaction.getPaymentId())) {
                (arrowView = findViewById(R.id.arrow)).post(new Runnable() {
                    @Override
                    public void run() {
                        animateArrowDown(arrowView.getHeight());
                    }
                });
                (confirmButton = findViewById(R.id.confirm_button))
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // These banks are confirmed directly, the others need a captcha first.
                        switch (transaction.getPaymentId()) {
                            case "bank_bca":
                            case "bank_bni":
                            case "bank_bri":
                            case "bank_mandiri":
                            case "bank_jatim":
                            case "bank_danamon":
                            case "bank_muamalat":
                                confirmPayment(null, null, null);
                                break;
                            default:
                                verifyRecaptcha();
                                break;
                        }
                    }
                });
                // Resumes a cooldown that survived a restart. The remaining time is last minus
                // (now - 30). With now 1000 and last 990, the threshold is 970, so 20 seconds
                // remain.
                long now = System.currentTimeMillis() / 1000L;
                long lastConfirmTime = appConfig.getLastConfirmPayment();
                long threshold = now - 30L;
                if (lastConfirmTime > threshold) {
                    startConfirmCooldown((int) (appConfig.getLastConfirmPayment() - threshold));
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        } else if (transaction.isSuccess() && ppobProduct == null
                && !transaction.getVoucherName().toLowerCase().startsWith("cek")) {
            MenuItem shareItem = optionsMenu.add(getString(R.string.share));
            shareItem.setIcon(R.drawable.ic_share_white_24dp);
            shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    requestShare();
                    return true;
                }
            });
            MenuItem printItem = optionsMenu.add(getString(R.string.print));
            printItem.setIcon(R.drawable.ic_print_white_24dp);
            printItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            printItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    connectPrinter();
                    return true;
                }
            });
        }
        // Polling starts from the first display of a pending transaction. Later polls are
        // scheduled by loadTransaction itself.
        if (transaction.isInProcess() || transaction.isWaitingPayment()) {
            scheduleRefresh();
        }
    }

    /**
     * Asks for confirmation, then sends the cancel request for this id. On success it shows the
     * server message, opens TransactionsActivity and finishes this screen.
     */
    private void confirmCancelTransaction() {
        new MaterialAlertDialogBuilder(context).setTitle(getString(R.string.cancel_transaction))
                .setMessage(getString(R.string.cancel_transaction_message))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
                builder.setMessage(getString(R.string.processing));
                builder.setCancelable(false);
                LoadingDialog loadingDialog = builder.build();
                loadingDialog.show();
                Map<String, String> params = appConfig.getAuthParams();
                params.put("id", String.valueOf(transaction.getId()));
                apiClient.sendRequest(appConfig.buildApiUrl("cancel_transaction"), params,
                        new HttpRequester.RequestListener() {
                    @Override
                    public void onError(String message) {
                        loadingDialog.dismiss();
                        ErrorDialog.showErrorDialog(context, message, false);
                    }

                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getBoolean("success")) {
                                CustomToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG,
                                        CustomToast.TYPE_SUCCESS).show();
                                startActivity(new Intent(context, TransactionsActivity.class));
                                finish();
                            } else {
                                ErrorDialog.showErrorDialog(context, result.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                        }
                    }
                });
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {}
        }).show();
    }

    /**
     * Posts to the payment's confirm URL for this transaction, adding the captcha answer and the
     * decoded field when given. A reply with success true restarts the activity to show the new
     * state. Network errors, success false and unreadable replies all save the time, start a
     * 30-second cooldown and show the same info toast.
     */
    private void confirmPayment(String captcha, String fieldName, String fieldValue) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> params = appConfig.getAuthParams();
        if (captcha != null) {
            params.put("captcha", captcha);
        }
        // Only the direct-confirm banks call this with all nulls. The captcha path always passes
        // both parts of the field.
        if (fieldName != null && fieldValue != null) {
            params.put(fieldName, fieldValue);
        }
        apiClient.sendRequest(appConfig.buildUrl("/payment/" + transaction.getPaymentId() + "/trx/"
                + transaction.getId() + "?format=json"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                appConfig.saveLastConfirmPayment(System.currentTimeMillis() / 1000L);
                startConfirmCooldown(30);
                CustomToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG,
                        CustomToast.TYPE_INFO).show();
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    if (new JSONObject(response).getBoolean("success")) {
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                appConfig.saveLastConfirmPayment(System.currentTimeMillis() / 1000L);
                startConfirmCooldown(30);
                CustomToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG,
                        CustomToast.TYPE_INFO).show();
            }
        });
    }

    /**
     * Gets a SafetyNet reCAPTCHA token and passes it to requestPaymentCaptcha. Without a site key
     * it asks for the payment captcha with an empty token. Listeners bound to the activity are
     * removed when it stops, so late results do not reach a stopped screen.
     */
    private void verifyRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey).addOnSuccessListener(this,
                    new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                    // An empty token is treated as a failed verification, and no captcha is
                    // requested.
                    if (!response.getTokenResult().isEmpty()) {
                        requestPaymentCaptcha(response.getTokenResult());
                    } else {
                        ErrorDialog.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    String message;
                    // API errors show a generic message. Other exceptions show their own message.
                    if (e instanceof ApiException) {
                        message = getString(R.string.cannot_verify_request);
                    } else {
                        message = e.getMessage();
                    }
                    ErrorDialog.showErrorDialog(context, message, false);
                }
            });
        } else {
            requestPaymentCaptcha("");
        }
    }

    /**
     * Writes the receipt as printer command bytes and text: a bold header, the date, a centered
     * double-height title, an optional subtitle, then "LABEL : value" rows, the serial block and a
     * bold centered footer. It neither flushes nor closes the stream, which stays the caller's
     * job. Text is encoded with the platform's default charset.
     */
    final void writeReceipt(OutputStream stream, String header) throws IOException {
        byte[] reset = BluetoothConnector.PrinterCommands.RESET;
        stream.write(reset);
        stream.write(BluetoothConnector.PrinterCommands.BOLD_ON);
        // A blank header falls back to the account's upper-cased full name, as in sharing.
        if (header.isEmpty()) {
            stream.write(account.getFullName().toUpperCase().getBytes());
        } else {
            stream.write(header.getBytes());
        }
        stream.write("\n".getBytes());
        stream.write(BluetoothConnector.PrinterCommands.BOLD_OFF);
        stream.write(receipt.getDate().getBytes());
        byte[] fontNormal = BluetoothConnector.PrinterCommands.SIZE_NORMAL;
        stream.write(fontNormal);
        stream.write("\n\n".getBytes());
        stream.write(BluetoothConnector.PrinterCommands.ALIGN_CENTER);
        stream.write(BluetoothConnector.PrinterCommands.SIZE_DOUBLE_HEIGHT);
        stream.write(receipt.getTitle().getBytes());
        stream.write(fontNormal);
        if (!receipt.getSubtitle().isEmpty()) {
            stream.write("\n".getBytes());
            stream.write(receipt.getSubtitle().getBytes());
        }
        stream.write("\n\n".getBytes());
        // The reset returns alignment and size to their defaults, so the rows print left-aligned
        // after the centered title.
        stream.write(reset);
        for (int i = 0; i < receipt.getRows().size(); i++) {
            stream.write(padLabel(receipt.getRows().get(i)[0]).getBytes());
            stream.write(" : ".getBytes());
            // The "{HARGA}" placeholder becomes priceText before wrapping, so the printed price is
            // the one from the dialog.
            String value = wrapValue(receipt.getRows().get(i)[1].replace("{HARGA}", priceText));
            // The line breaks are dropped. Each full segment is exactly 32 characters (12 label +
            // 3 separator + 17 value, or 15 spaces + 17), so continuation text starts under the
            // value column on a 32-column line.
            if (value.contains("\n")) {
                String[] lines = value.split("\n");
                for (String line : lines) {
                    stream.write(line.getBytes());
                }
            } else {
                stream.write(value.getBytes());
            }
            stream.write("\n".getBytes());
        }
        // Shipped goods and transactions without a serial number skip this highlighted block
        // entirely.
        if (!receipt.getSerialNumber().isEmpty()) {
            stream.write("\n".getBytes());
            stream.write(BluetoothConnector.PrinterCommands.ALIGN_CENTER);
            stream.write(receipt.getSerialNumberLabel().getBytes());
            stream.write("\n".getBytes());
            stream.write(BluetoothConnector.PrinterCommands.HIGHLIGHT_ON);
            stream.write(receipt.getSerialNumber().getBytes());
            stream.write(BluetoothConnector.PrinterCommands.HIGHLIGHT_OFF);
            stream.write("\n".getBytes());
        }
        stream.write("\n\n".getBytes());
        stream.write(BluetoothConnector.PrinterCommands.ALIGN_CENTER);
        stream.write(BluetoothConnector.PrinterCommands.BOLD_ON);
        // The stream ends in bold, centered mode. The next receipt starts with a reset, so this
        // state does not carry over.
        stream.write(receipt.getFooter().getBytes());
    }

    /**
     * Opens the testimonial form prefilled with the current message, with the cursor at its end
     * and the button labelled Save. EditMessageDialogOnShow wires the buttons.
     */
    private void showEditTestimonialForm() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.edit_testimonial);
        TextInputEditText messageInput = view.findViewById(R.id.message);
        messageInput.setText(testimonial.getMessage());
        messageInput.setSelection(testimonial.getMessage().length());
        MaterialButton closeButton = view.findViewById(R.id.close);
        MaterialButton sendButton = view.findViewById(R.id.send);
        sendButton.setText(R.string.save);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new EditMessageDialogOnShow(this, closeButton, sendButton, messageInput));
        dialog.show();
    }

    // Pads or cuts a receipt label to 12 upper-case characters.
    private String padLabel(String label) {
        // Appending 48 spaces guarantees at least 12 characters before the cut. "Price" becomes
        // "PRICE" followed by seven spaces, and longer labels are truncated.
        return (label + "                                                ").substring(0, 12).toUpperCase();
    }

    // Breaks a receipt value into 17-character lines.
    private String wrapValue(String value) {
        // The first line carries no indent because the label and separator already fill its first
        // 15 columns. A 40-character value gives 17 characters, a break, and the trimmed 23 that
        // are left go to wrapContinuation.
        StringBuilder builder = new StringBuilder();
        if (value.length() > 17) {
            builder.append(value.substring(0, 17));
            builder.append("\n");
            value = wrapContinuation(value.substring(17).trim());
        }
        return builder.append(value).toString();
    }

    // Continuation lines are indented to line up under the value column.
    private String wrapContinuation(String value) {
        StringBuilder builder = new StringBuilder();
        if (value.length() > 17) {
            builder.append(value.substring(0, 17));
            builder.append("\n");
            value = wrapContinuation(value.substring(17).trim());
        }
        // Each recursive call indents its own first line, so every continuation line gets the 15
        // spaces. 23 characters give the indent plus 17, a break, and the indent plus the last 6.
        return "               " + builder.append(value).toString();
    }

    /**
     * On Android M and later, storage permission is requested first with request code 1, and
     * onRequestPermissionsResult then opens the dialog. Older versions go straight to the share
     * dialog.
     */
    public void requestShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            showShareDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                printer.initAdapter();
            } else {
                CustomToast.makeToast(context, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT,
                        CustomToast.TYPE_ERROR).show();
            }
        } else if (requestCode == 543 && resultCode == RESULT_OK && data != null && data.getStringExtra("image_uri") != null) {
            shareImage(Uri.parse(data.getStringExtra("image_uri")));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (printer != null) {
            printer.closeSocket();
            printer.stopDiscovery();
            printer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("id", 0) == 0) {
            CustomToast.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG,
                    CustomToast.TYPE_ERROR).show();
            onBackPressed();
            return;
        }
        setContentView(R.layout.transaction_details_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        apiClient = new HttpRequester(this);
        (swipeRefresh = findViewById(R.id.swipeRefreshLayout))
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });
        detailsLayout = findViewById(R.id.details);
        loadTransaction(getIntent().getIntExtra("id", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        if (transaction != null && findViewById(R.id.content).getVisibility() != View.VISIBLE) showTransaction();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The arrow's bounce and the confirm cooldown end with the screen.
        if (arrowView != null) arrowView.animate().setListener(null).cancel();
        if (confirmTimer != null) confirmTimer.cancel();
        if (printer != null) {
            printer.closeSocket();
            printer.stopDiscovery();
            printer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial just leaves the share dialog closed.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showShareDialog();
        }
    }
}
