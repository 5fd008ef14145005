/*
 * Shows one deposit, chosen by the "id" intent extra, and lets the user act on it while it waits
 * for payment. onCreate calls loadDeposit, which asks for the reCAPTCHA key, the payment list and
 * the deposit details in one request. showDepositDetails then fills the screen. It is started by
 * loadDeposit if the options menu already exists, or otherwise by onCreateOptionsMenu, because it
 * needs both the deposit and the menu. Confirming a payment either calls submitPayment directly,
 * or runs verifyRecaptcha, then requestPaymentCaptcha, then showCaptchaDialog, then submitPayment.
 * A confirm lock and a complaint cooldown keep their last-use times in seconds through appConfig,
 * so they outlast this screen.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.Filter;
import com.w38s.model.UserProfile;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositDetailsActivity extends BaseActivity {

    /**
     * The running confirm countdown. startConfirmCountdown sets it and onFinish clears it to null,
     * so onDestroy only cancels one that is still counting.
     */
    CountDownTimer timer;
    /**
     * Created in onCreate before loadDeposit. Every request on this screen goes through it, with
     * appConfig's auth params as the form.
     */
    HttpRequester apiClient;
    /**
     * Null until loadDeposit parses a successful deposit_details reply. onCreateOptionsMenu tests
     * it before showing anything.
     */
    UserProfile deposit;
    /**
     * Holds the keys "account" and "name". It is filled only when the reply has a bank_account
     * object; otherwise it stays null and the bank block stays hidden.
     */
    ArrayMap<String, String> bankAccount;
    /**
     * Read from the recaptcha_key reply. If it is null or empty, verifyRecaptcha skips SafetyNet
     * and requests the payment captcha with an empty token.
     */
    String recaptchaKey;
    /**
     * Stored by onCreateOptionsMenu. showDepositDetails adds the cancel item to it, so that method
     * must not run before the menu exists.
     */
    Menu menu;
    /**
     * Set only when the confirm area is shown, so onDestroy checks it for null before cancelling
     * the bounce.
     */
    ImageView arrowView;
    /**
     * Set only when the confirm area is shown. startConfirmCountdown uses it, and every call to
     * that method comes from a path that starts with this button's click or with that same area
     * being built.
     */
    MaterialButton confirmButton;
    /**
     * Pulling down restarts the activity instead of reloading in place; see onCreate.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * animateArrowDown and animateArrowUp restart each other from onAnimationEnd, making an
     * endless 600 ms bounce over the given offset in pixels, until onDestroy cancels it.
     */
    private void animateArrowDown(int offset) {
        // Moves the arrow to the given offset at full opacity. setListener replaces any earlier
        // listener on this view's animator, so only the newest half-step drives the loop.
        arrowView.animate().translationY(offset).alpha(1f).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateArrowUp(offset);
            }
        });
    }

    /**
     * The return half of the bounce: it slides back to 0, and its end listener starts the next
     * downward half with the same offset.
     */
    private void animateArrowUp(int offset) {
        arrowView.animate().translationY(0f).alpha(1f).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateArrowDown(offset);
            }
        });
    }

    /**
     * Runs once per activity instance. The visibility of the content view doubles as the "already
     * shown" flag that onCreateOptionsMenu checks, so the cancel item is not added twice.
     */
    private void showDepositDetails() {
        // Payment keys that get the native details view while a deposit is still waiting. Any
        // other key opens the web page instead, as the condition below shows.
        String[] supportedBanks = {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni",
                "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon",
                "bank_cimb", "bank_jatim", "bank_bjb"};
        // On this host, or for a deposit that is awaiting payment through a method outside
        // supportedBanks, the details page is opened as a web URL and the activity closes. The
        // native view below is used only for the listed bank keys or for deposits no longer
        // waiting.
        if (appConfig.getHost().equals("merchant-portal.example") || (deposit.isWaitingPayment() && !Arrays.asList(supportedBanks).contains(deposit.getPaymentId()))) {
            // Opens the deposit's page by its id through appConfig. finish() then closes this
            // screen so it does not stay behind the browser view.
            appConfig.openUrl(appConfig.buildUrl("akun/deposit/view/" + deposit.getId()));
            finish();
            return;
        }
        // The content view starts hidden and becomes visible only here. onCreateOptionsMenu relies
        // on this.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        TextView depositId = findViewById(R.id.depositId);
        depositId.setText(String.valueOf(deposit.getId()));
        TextView date = findViewById(R.id.date);
        date.setText(deposit.getDate());
        TextView amount = findViewById(R.id.amount);
        amount.setText(deposit.getAmountStr());
        TextView payment = findViewById(R.id.payment);
        payment.setText(deposit.getPaymentName());
        TextView status = findViewById(R.id.status);
        status.setText(deposit.getStatus());

        // The help button works for every status that reaches the native view, not only for
        // waiting deposits.
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });

        // The cancel menu item, bank details and confirm button appear only while the deposit is
        // waiting for payment.
        if (deposit.isWaitingPayment()) {
            // The item is added at runtime because it depends on the loaded status.
            // SHOW_AS_ACTION_ALWAYS keeps it as a toolbar icon rather than an overflow entry.
            MenuItem cancel = menu.add(R.string.cancel_deposit);
            cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            cancel.setIcon(R.drawable.ic_close_white_24dp);
            cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmCancelDeposit();
                    return true;
                }
            });

            // A waiting deposit without bank_account in the reply still gets the cancel item and,
            // if its payment is enabled, the confirm area.
            if (bankAccount != null) {
                TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(deposit.getPaymentName());
                // The logo is loaded only when the URL is non-empty. When it loads, it replaces
                // the name text. On error both views stay as they were, so the name remains the
                // visible label.
                if (!deposit.getPaymentLogo().isEmpty()) {
                    ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    Picasso.get().load(deposit.getPaymentLogo()).into(paymentLogo, new Callback() {
                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            paymentName.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                }

                TextView account = findViewById(R.id.account);
                account.setText(bankAccount.get("account"));
                // Tapping the account number copies it to the clipboard. The null check skips both
                // the copy and the toast if the service is unavailable.
                account.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            // Copies the value from bankAccount, the same text the view shows,
                            // under the label account_number.
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.account_number), DepositDetailsActivity.this.bankAccount.get("account")));
                            CustomToast.makeToast(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        }
                    }
                });

                TextView accountName = findViewById(R.id.accountName);
                accountName.setText(bankAccount.get("name"));
                TextView paymentAmount = findViewById(R.id.paymentAmount);
                paymentAmount.setText(deposit.getAmountStr());
                // Tapping the amount copies the formatted amount_str, the same text shown here,
                // not the integer amount.
                paymentAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.transfer_amount), DepositDetailsActivity.this.deposit.getAmountStr()));
                            CustomToast.makeToast(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        }
                    }
                });

                TextView transferHelp = findViewById(R.id.transfer_help);
                // The transfer_help string holds a {DATE} placeholder, which is replaced with the
                // deposit's expired_time as the server sent it.
                transferHelp.setText(getResources().getString(R.string.transfer_help).replace("{DATE}", deposit.getExpiredTime()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }

            // The confirm area appears only when the payment key is listed in the saved payments
            // with isConfirmButton true. Those payments are saved in loadDeposit just before this
            // method is called.
            if (isPaymentEnabled(deposit.getPaymentId())) {
                // The arrow bounce and the confirm button exist only for payments that
                // isPaymentEnabled accepts.
                arrowView = findViewById(R.id.arrow);
                // post waits until after layout, so getHeight returns the measured height rather
                // than 0. The bounce distance equals the arrow's own height: a 48 px arrow moves
                // 0, 48, 0 and so on.
                arrowView.post(new Runnable() {
                    @Override
                    public void run() {
                        animateArrowDown(arrowView.getHeight());
                    }
                });

                confirmButton = findViewById(R.id.confirm_button);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cases in this switch choose the path. A listed key submits with all
                        // three arguments null, so no captcha or token field is added to the form.
                        // Any other enabled key goes through the captcha steps.
                        switch (deposit.getPaymentId()) {
                            case "bank_bca":
                            case "bank_bni":
                            case "bank_bri":
                            case "bank_mandiri":
                            case "bank_jatim":
                            case "bank_danamon":
                            case "bank_muamalat":
                                // Direct Payment No Captcha
                                submitPayment(null, null, null);
                                break;
                            default:
                                // Direct Payment Using Captcha
                                verifyRecaptcha();
                        }
                    }
                });

                // Keep the confirm button locked until 30 seconds after the last confirmation
                long nowTime = System.currentTimeMillis() / 1000;
                // Times are in whole seconds. With the last confirm at 1000 and now at 1010, 1000
                // > 980 holds, so a countdown of 1000 − 980 = 20 seconds runs. At now 1031 nothing
                // is locked.
                if (appConfig.getLastConfirmPayment() > (nowTime - 30)) {
                    startConfirmCountdown((int) (appConfig.getLastConfirmPayment() - (nowTime - 30)));
                }
                // The area is made visible even while locked; only the button is disabled by the
                // countdown.
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for a yes or no. Yes posts cancel_deposit with the auth params plus the deposit id.
     */
    private void confirmCancelDeposit() {
        new MaterialAlertDialogBuilder(context)
                .setTitle(getString(R.string.cancel_deposit))
                .setMessage(getString(R.string.cancel_deposit_message))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(context);
                        loadingBuilder.setMessage(getString(R.string.processing));
                        loadingBuilder.setCancelable(false);
                        final LoadingDialog loadingDialog = loadingBuilder.build();
                        // The loading dialog cannot be cancelled, so the user waits for the reply.
                        // Each callback dismisses it before doing anything else.
                        loadingDialog.show();

                        Map<String, String> params = appConfig.getAuthParams();
                        // The server knows which deposit to cancel only from this id.
                        params.put("id", String.valueOf(deposit.getId()));

                        apiClient.sendRequest(appConfig.buildApiUrl("cancel_deposit"), params, new HttpRequester.RequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                loadingDialog.dismiss();

                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.getBoolean("success")) {
                                        CustomToast.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                                        // On success the deposit list opens and this screen
                                        // closes, so the cancelled deposit is not shown with stale
                                        // actions.
                                        startActivity(new Intent(context, DepositActivity.class));
                                        finish();
                                    } else {
                                        // On a refusal the server's message is shown and the
                                        // screen stays as it is.
                                        ErrorDialog.showErrorDialog(context, json.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                loadingDialog.dismiss();
                                ErrorDialog.showErrorDialog(context, error, false);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No does nothing beyond the standard dismissal of an alert dialog button.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /**
     * requiredCaptcha is added as "captcha" only when non-null. The hidden token is added under
     * its own name only when both name and value are non-null, so the direct path sends the auth
     * params alone.
     */
    private void submitPayment(String requiredCaptcha, String tokenName, String tokenValue) {
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(context);
        loadingBuilder.setMessage(getString(R.string.please_wait_));
        loadingBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingBuilder.build();
        loadingDialog.show();

        Map<String, String> params = appConfig.getAuthParams();
        if (requiredCaptcha != null) {
            params.put("captcha", requiredCaptcha);
        }
        if (tokenName != null && tokenValue != null) {
            params.put(tokenName, tokenValue);
        }

        // The path is built from the payment key and the deposit id. Key "p" with id 12 gives
        // "/payment/p/deposit/12?format=json", which buildUrl then resolves.
        apiClient.sendRequest(appConfig.buildUrl("/payment/" + deposit.getPaymentId() + "/deposit/" + deposit.getId() + "?format=json"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    // On success the activity restarts with the same intent, so the reloaded
                    // deposit shows its new status. return skips the lock below.
                    if (json.getBoolean("success")) {
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON falls through to the same handling as a
                    // non-success reply.
                    e.printStackTrace();
                }

                // Any reply other than success is handled the same way. The time is stored in
                // seconds and the button locks for 30 seconds, the same window showDepositDetails
                // checks when the screen reopens. The info toast does not tell failure from
                // pending.
                appConfig.saveLastConfirmPayment(System.currentTimeMillis() / 1000);
                startConfirmCountdown(30);
                CustomToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, CustomToast.TYPE_INFO).show();
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                // A transport error also starts the lock, so the user cannot resubmit at once even
                // when nothing reached the server.
                appConfig.saveLastConfirmPayment(System.currentTimeMillis() / 1000);
                startConfirmCountdown(30);
                CustomToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, CustomToast.TYPE_INFO).show();
            }
        });
    }

    /**
     * The listeners are registered with this activity, so the Tasks API removes them when the
     * activity stops and no dialog opens on a hidden screen.
     */
    private void verifyRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey).addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                    String userResponseToken = response.getTokenResult();
                    // An empty token from SafetyNet is treated as a failed check, and no captcha
                    // request is made.
                    if (!userResponseToken.isEmpty()) {
                        requestPaymentCaptcha(userResponseToken);
                    } else {
                        ErrorDialog.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Play services errors arrive as ApiException and get the generic
                    // cannot_verify_request text. Any other exception shows its own message.
                    if (e instanceof ApiException) {
                        ErrorDialog.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                    } else {
                        ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                    }
                }
            });
        } else {
            // With no site key configured, the payment captcha is still requested, with an empty
            // token.
            requestPaymentCaptcha("");
        }
    }

    /**
     * One "get" request carries three sub-requests: recaptcha_key, payments, and deposit_details
     * for this id. The reply has a top-level success flag and one object for each requested name.
     */
    private void loadDeposit(int id) {
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(context);
        loadingBuilder.setMessage(getString(R.string.please_wait_));
        loadingBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingBuilder.build();
        loadingDialog.show();

        Map<String, String> params = appConfig.getAuthParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "payments");
        // The deposit id is sent as a keyed sub-request, so its result comes back under
        // "deposit_details".
        params.put("requests[deposit_details][id]", String.valueOf(id));

        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // A missing recaptcha_key object throws JSONException, which shows a toast
                        // and leaves the screen, even if the deposit itself is valid.
                        DepositDetailsActivity.this.recaptchaKey = json.getJSONObject("recaptcha_key").getString("result");
                        JSONObject depositDetails = json.getJSONObject("deposit_details");
                        // deposit_details has its own success flag. false means the deposit could
                        // not be loaded, and the screen closes with deposit_not_found.
                        if (depositDetails.getBoolean("success")) {
                            JSONObject results = depositDetails.getJSONObject("results");
                            DepositDetailsActivity.this.deposit = new UserProfile();
                            DepositDetailsActivity.this.deposit.setId(results.getInt("id"));
                            DepositDetailsActivity.this.deposit.setInvoiceId(results.getString("invoice_id"));
                            // getInt and getBoolean throw JSONException if a field is missing or
                            // of the wrong type, and that ends in the toast and back navigation
                            // below.
                            DepositDetailsActivity.this.deposit.setAmount(results.getInt("amount"));
                            DepositDetailsActivity.this.deposit.setAmountStr(results.getString("amount_str"));
                            DepositDetailsActivity.this.deposit.setPaymentId(results.getString("payment_id"));
                            DepositDetailsActivity.this.deposit.setPaymentLogo(results.getString("payment_logo"));
                            DepositDetailsActivity.this.deposit.setPaymentName(results.getString("payment"));
                            DepositDetailsActivity.this.deposit.setStatus(results.getString("status"));
                            DepositDetailsActivity.this.deposit.setExpiredTime(results.getString("expired_time"));
                            DepositDetailsActivity.this.deposit.setSuccess(results.getBoolean("is_success"));
                            DepositDetailsActivity.this.deposit.setInProcess(results.getBoolean("is_in_process"));
                            DepositDetailsActivity.this.deposit.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                            DepositDetailsActivity.this.deposit.setRefund(results.getBoolean("is_refund"));
                            DepositDetailsActivity.this.deposit.setExpired(results.getBoolean("is_expired"));
                            DepositDetailsActivity.this.deposit.setDate(results.getString("date"));

                            // bank_account is optional. Without it bankAccount stays null and
                            // showDepositDetails leaves the bank block hidden.
                            if (results.has("bank_account")) {
                                DepositDetailsActivity.this.bankAccount = new ArrayMap<>();
                                DepositDetailsActivity.this.bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                                DepositDetailsActivity.this.bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                            }

                            // The payment list is saved before showDepositDetails runs, so
                            // isPaymentEnabled reads the list from this same reply.
                            appConfig.savePayments(json.getJSONObject("payments").getJSONArray("results"));
                            // Without a menu yet, onCreateOptionsMenu shows the details.
                            if (menu != null) showDepositDetails();
                            // return skips the shared onBackPressed that both failure branches
                            // fall into.
                            return;
                        } else {
                            CustomToast.makeToast(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        }
                    } else {
                        CustomToast.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                    }
                    // Both kinds of refusal leave the screen after their toast.
                    onBackPressed();
                } catch (JSONException e) {
                    CustomToast.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                    onBackPressed();
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                CustomToast.makeToast(context, error, Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                onBackPressed();
            }
        });
    }

    /**
     * The click listeners are attached in onShow. Each help option dismisses this dialog and opens
     * the complaint form with its own subject string.
     */
    private void showHelpDialog() {
        final View v = View.inflate(context, R.layout.deposit_help_dialog, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                v.findViewById(R.id.help1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showComplaintForm(getString(R.string.transaction_help1));
                    }
                });
                v.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showComplaintForm(getString(R.string.transaction_help2));
                    }
                });
                v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void showComplaintForm(final String message) {
        // The cooldown is 120 seconds from the last successful complaint. The time is saved in the
        // send-feedback success callback.
        long lastSendFeedback = appConfig.getLastSendFeedback();
        long nowTime = System.currentTimeMillis() / 1000;
        // With the last send at 5000: at now 5100, 5000 > 4980 holds, so only the warning toast
        // shows. At now 5121, 5000 > 5001 is false, so the form opens.
        if (lastSendFeedback > (nowTime - 120)) {
            CustomToast.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, CustomToast.TYPE_WARNING).show();
            return;
        }
        final View v = View.inflate(context, R.layout.payment_help_dialog, null);
        ((TextView) v.findViewById(R.id.message)).setText(message);
        final AutoCompleteTextView bankName = v.findViewById(R.id.bankName);
        final TextInputEditText accountName = v.findViewById(R.id.accountName);
        final TextInputEditText accountNumber = v.findViewById(R.id.accountNumber);
        final TextInputEditText amount = v.findViewById(R.id.amount);
        final TextInputEditText date = v.findViewById(R.id.date);
        final MaterialButton submitButton = v.findViewById(R.id.button);
        // These names feed the dropdown suggestions only. The field is an AutoCompleteTextView, so
        // whatever text it holds is sent.
        String[] banks = {"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA",
                "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC",
                "BANK DBS", "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
        bankName.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks));

        // TYPE_NULL keeps the soft keyboard away. The date is entered only through the calendar
        // that opens on focus.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    final CalendarView calendar = new CalendarView(context);
                    // The latest selectable day is today.
                    calendar.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    Dialog calendarDialog = new MaterialAlertDialogBuilder(context)
                            .setTitle(R.string.transfer_date)
                            .setView(calendar)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Clearing focus on dismiss lets a later tap on the field gain
                                    // focus again and reopen the calendar. Without it, no new
                                    // focus change would fire.
                                    date.clearFocus();
                                }
                            })
                            .create();
                    calendarDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // The listener is set in onShow so it can close this calendar dialog
                            // through the DialogInterface it receives.
                            calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView calendarView, int y, int m, int d) {
                                    // CalendarView months are zero-based, hence m + 1. Day and
                                    // month are padded to two digits, so d = 5, m = 0 gives
                                    // "05-01-" followed by the year.
                                    String dayPad = String.valueOf(d);
                                    String monthPad = String.valueOf(m + 1);
                                    String yearPad = String.valueOf(y);
                                    if (dayPad.length() == 1) dayPad = "0" + dayPad;
                                    if (monthPad.length() == 1) monthPad = "0" + monthPad;
                                    String dateSet = dayPad + "-" + monthPad + "-" + yearPad;
                                    date.setText(dateSet);
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    calendarDialog.show();
                }
            }
        });

        // The sheet's listeners are attached in onShow, after its content view is laid out.
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(v);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                BottomSheetDialog bsd = (BottomSheetDialog) dialogInterface;
                // design_bottom_sheet is the Material sheet container. Setting the peek height to
                // the form's height opens the sheet with the whole form in view instead of partly
                // collapsed.
                FrameLayout bottomSheet = bsd.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(v.getHeight());
                }

                v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The fields are read at tap time. Empty fields are sent as empty text,
                        // with no check here.
                        int depositId = deposit.getId();
                        String subject = message;
                        String bank = bankName.getText().toString();
                        String account = Objects.requireNonNull(accountName.getText()).toString();
                        String number = Objects.requireNonNull(accountNumber.getText()).toString();
                        String nominal = Objects.requireNonNull(amount.getText()).toString();
                        String payDate = Objects.requireNonNull(date.getText()).toString();
                        // The complaint is one text block: a first line with the deposit id and
                        // the chosen subject, then one labelled line each for bank, name, account
                        // number, amount and date.
                        final String textMessage = "Komplain Deposit ID: " + depositId + " > " + subject +
                                "\nBANK: " + bank +
                                "\nNAMA: " + account +
                                "\nNO. REK: " + number +
                                "\nJUMLAH: " + nominal +
                                "\nTANGGAL: " + payDate;

                        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(context);
                        loadingBuilder.setMessage(getString(R.string.processing));
                        loadingBuilder.setCancelable(false);
                        final LoadingDialog loadingDialog = loadingBuilder.build();
                        loadingDialog.show();

                        Map<String, String> params = appConfig.getAuthParams();
                        params.put("message", textMessage);
                        // The invoice id goes along in its own field, next to the text that
                        // already holds the deposit id.
                        params.put("invoice_id", deposit.getInvoiceId());

                        apiClient.sendRequest(appConfig.buildApiUrl("send-feedback"), params, new HttpRequester.RequestListener() {
                            @Override
                            public void onSuccess(String response) {
                                loadingDialog.dismiss();

                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.getBoolean("success")) {
                                        // Only on success does the sheet close and the cooldown
                                        // time get saved. On failure the sheet stays open with the
                                        // user's entries.
                                        dialog.dismiss();
                                        appConfig.saveLastSendFeedback(System.currentTimeMillis() / 1000);
                                        CustomToast.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                                    } else {
                                        ErrorDialog.showErrorDialog(context, json.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                loadingDialog.dismiss();
                                ErrorDialog.showErrorDialog(context, error, false);
                            }
                        });
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * A key matches only when it equals an entry's id and that entry has a confirm button. An
     * empty list means no payment is enabled.
     */
    private boolean isPaymentEnabled(String key) {
        // The list is the one loadDeposit saved from the payments reply.
        ArrayList<Filter> items = appConfig.getPayments();
        for (int i = 0; i < items.size(); i++) {
            // Both the id match and isConfirmButton are needed. A listed payment without a confirm
            // button still returns false.
            if (items.get(i).getId().equals(key) && items.get(i).isConfirmButton()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the payment key and the reCAPTCHA token (possibly empty) as a payment_captcha
     * sub-request. A successful reply opens the captcha dialog with the image and the hidden
     * token.
     */
    private void requestPaymentCaptcha(String captchaToken) {
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(context);
        loadingBuilder.setMessage(getString(R.string.please_wait_));
        loadingBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingBuilder.build();
        loadingDialog.show();

        Map<String, String> params = appConfig.getAuthParams();
        params.put("requests[payment_captcha][payment]", deposit.getPaymentId());
        params.put("requests[payment_captcha][token]", captchaToken);

        apiClient.sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject paymentCaptcha = json.getJSONObject("payment_captcha");
                        if (paymentCaptcha.getBoolean("success")) {
                            // The token is Base64 of "name:value", sent back as an extra form field
                            byte[] decodedBytes = Base64.decode(paymentCaptcha.getJSONObject("results").getString("token"), Base64.DEFAULT);
                            String decodedToken = new String(decodedBytes);
                            // The decoded text is split on ":". The first piece becomes the form
                            // field name and the second its value, so "a:b" adds field a with
                            // value b in submitPayment.
                            String[] hiddenToken = decodedToken.split(":");
                            showCaptchaDialog(paymentCaptcha.getJSONObject("results").getString("captcha"), hiddenToken[0], hiddenToken[1]);
                        } else {
                            // A refusal at the payment_captcha level shows that object's own
                            // message. A top-level refusal shows the outer message.
                            ErrorDialog.showErrorDialog(context, paymentCaptcha.getString("message"), false);
                        }
                    } else {
                        ErrorDialog.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                ErrorDialog.showErrorDialog(context, error, false);
            }
        });
    }

    /**
     * The image must be a data URI. Anything else shows a generic error toast, and no dialog
     * opens.
     */
    private void showCaptchaDialog(String image, final String tokenName, final String tokenValue) {
        if (!image.startsWith("data:image/")) {
            CustomToast.makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            return;
        }

        View v = View.inflate(context, R.layout.captcha_dialog, null);
        final ImageView captchaImage = v.findViewById(R.id.image);
        final TextInputEditText code = v.findViewById(R.id.code);

        // The PNG and JPEG data-URI prefixes are removed so that only the Base64 payload is
        // decoded, and the bytes then become the bitmap that is shown.
        String base64ImageData = image.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
        byte[] decodedBytes = Base64.decode(base64ImageData, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        captchaImage.setImageBitmap(bitmap);

        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.security_code)
                .setMessage(getString(R.string.security_code_message))
                .setView(v)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String captchaCode = Objects.requireNonNull(code.getText()).toString();
                        // Codes shorter than 3 characters are rejected with a toast. The dialog
                        // still closes on the button press, so the user has to start the confirm
                        // flow again.
                        if (captchaCode.length() >= 3) {
                            // The typed code goes in as "captcha", and the hidden token goes in
                            // under its decoded name.
                            submitPayment(captchaCode, tokenName, tokenValue);
                        } else {
                            CustomToast.makeToast(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Disables the confirm button and shows the remaining seconds in its label. onFinish restores
     * the plain label and enables it again.
     */
    private void startConfirmCountdown(int seconds) {
        confirmButton.setEnabled(false);
        // The duration is seconds × 1000 ms with one tick per second, so 20 gives a 20 000 ms
        // countdown.
        timer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 19 999 ms left shows as 19.
                long time = millisUntilFinished / 1000;
                String text = getString(R.string.payment_confirm) + " (" + time + ")";
                confirmButton.setText(text);
            }

            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                timer = null;
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIntExtra returns 0 when the extra is missing, so 0 is treated as "no deposit", and
        // the screen leaves before any layout is set.
        if (getIntent().getIntExtra("id", 0) == 0) {
            CustomToast.makeToast(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
            onBackPressed();
            return;
        }
        setContentView(R.layout.deposit_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must exist before loadDeposit, which sends its request through it.
        apiClient = new HttpRequester(this);
        // The reply arrives asynchronously. Showing the details waits for both this reply and
        // onCreateOptionsMenu.
        loadDeposit(getIntent().getIntExtra("id", 0));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing restarts with the same intent, and so the same id. The new instance
                // reloads everything and builds its menu items from scratch.
                startActivity(getIntent());
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added in showDepositDetails, once the deposit is known.
        this.menu = menu;
        // Shows the details only if loadDeposit finished first and they are not yet visible. If
        // the menu comes first, loadDeposit shows them when its reply arrives.
        if (deposit != null && findViewById(R.id.content).getVisibility() != View.VISIBLE) showDepositDetails();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The arrow's bounce and the confirm lock's countdown end with the screen.
        if (arrowView != null) arrowView.animate().setListener(null).cancel();
        // Cancelling stops later ticks from touching the button of a destroyed screen.
        if (timer != null) timer.cancel();
    }
}
