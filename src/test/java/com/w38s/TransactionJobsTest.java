/*
 * Drives the transactions list and transaction details screens end to end against a local shop
 * server. It checks list paging, tab filters, restored state, payment confirmation with a security
 * code, polling, testimonials, bill payment, delivery tracking, complaints and cancelling. Each
 * test signs in and creates orders directly on the server through post. It then acts through the
 * views and waits with until, which moves the main looper's clock 20 ms at a time.
 * TransactionJobSteps holds these shared steps. Its home pauses the choreographer, so frames
 * arrive only as until advances the clock, and assertions read both the views and the server's own
 * state.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hpulsa.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import local.server.ShopServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J15 transactions list, J16 transaction details. */
public class TransactionJobsTest extends TransactionJobSteps {

	@Test
	public void transactionsListTabsFilterAndPaging() throws Exception {
		signIn("budi", "budi-token-0001");
		// This order is the one that later shows as waiting for payment in the first tab and alone
		// in tab 1.
		order("voucher_id=7&phone=085612345678&payment=bank_bca");
		TransactionsActivity screen = openTransactions();
		RecyclerView all = list(screen, 0);
		// The first page fills ten rows, and scrolling far past its end asks for the next page.
		until(() -> all.getAdapter().getItemCount() == 10 && texts(all).contains("MENUNGGU PEMBAYARAN"));
		all.scrollBy(0, 100000);
		// a refresh while the next page loads starts nothing: each page comes once
		refresh((SwipeRefreshLayout) all.getParent());
		// The next page brings the total to 13 rows.
		until(() -> all.getAdapter().getItemCount() == 13);
		all.scrollBy(0, 100000);
		// Scrolling to the end again must load nothing more, so this loop's condition is expected
		// to stay false for its full second, and the assert after it is the real check.
		runner.runUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); return all.getAdapter().getItemCount() > 13; }, 1000);
		assertEquals(13, all.getAdapter().getItemCount());

		// Tabs are indexed from 0, and tab 1 holds only the single order still waiting for
		// payment.
		tab(screen, 1).performClick();
		RecyclerView waitingList = list(screen, 1);
		until(() -> waitingList.getAdapter().getItemCount() == 1 && texts(waitingList).contains("Rp 11.000"));
		tab(screen, 3).performClick();
		RecyclerView success = list(screen, 3);
		// Tab 3 fills ten rows, and none of them reads as waiting for payment, so the tab filters
		// by status.
		until(() -> success.getAdapter().getItemCount() == 10 && success.getChildCount() > 0);
		assertFalse(texts(success).contains("MENUNGGU PEMBAYARAN"));

		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().performClick();
		Dialog filter = dialog();
		BalanceJobsTest.pick(filter.findViewById(R.id.product), "Token PLN");
		((TextView) filter.findViewById(R.id.sid)).setText("1412");
		((TextView) filter.findViewById(R.id.sDate1)).setText("01-02-2024");
		((TextView) filter.findViewById(R.id.sDate2)).setText("29-02-2024");
		filter.findViewById(R.id.sButton1).performClick();
		until(() -> runner.current != screen);
		TransactionsActivity filtered = (TransactionsActivity) runner.current;
		RecyclerView found = list(filtered, 0);
		until(() -> found.getAdapter().getItemCount() == 1 && texts(found).contains("Token PLN 50.000"));
		// The badge inside the filter action shows that a filter is in force on the new screen.
		assertTrue(((Toolbar) filtered.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView()
				.findViewById(R.id.badge).isShown());

		// the screen brought back after the process was ended: the tabs that the system restores keep their filter
		RecyclerView restored = restoredList(TransactionsActivity.class, filtered.getIntent());
		until(() -> restored.getAdapter().getItemCount() == 1 && texts(restored).contains("Token PLN 50.000"));
	}

	@Test
	public void nextPageAfterConnectionLoss() throws Exception {
		signIn("budi", "budi-token-0001");
		TransactionsActivity screen = openTransactions();
		RecyclerView all = list(screen, 0);
		until(() -> all.getAdapter().getItemCount() == 10);
		// The port is kept so that a replacement server can come back at the address the app
		// already uses.
		int port = runner.server.getPort();
		runner.server.stop();
		// With the server gone, the next page load fails and shows the error_connecting dialog.
		all.scrollBy(0, 100000);
		until(() -> dialog() != null && texts(dialog().getWindow().getDecorView())
				.contains(screen.getString(R.string.error_connecting)));
		dialog().dismiss();
		ShopServer back = ShopServer.start(port);
		try {
			// Scrolling up and then down again triggers the page load anew, and the list grows
			// from 10 to 12 once the server answers.
			all.scrollBy(0, -100);
			all.scrollBy(0, 100000);
			until(() -> all.getAdapter().getItemCount() == 12);
		} finally {
			// The replacement server is stopped even when the wait fails.
			back.stop();
		}
	}

	@Test
	public void payByTransferWithCaptchaThenTestimonial() throws Exception {
		signIn("budi", "budi-token-0001");
		int id = order("voucher_id=2&phone=081234567890&payment=bank_bsm");
		TransactionDetailsActivity details = openFromList();
		// The transfer account number for the chosen payment shows on the details screen, and
		// tapping it copies that number to the clipboard.
		assertTrue(runner.texts().contains("7012345678"));
		details.findViewById(R.id.account).performClick();
		ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("7012345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		details.findViewById(R.id.confirm_button).performClick();
		// Each confirm opens a new AlertDialog holding a code field.
		until(() -> dialog() instanceof AlertDialog && dialog().findViewById(R.id.code) != null);
		AlertDialog captcha = (AlertDialog) dialog();
		((TextView) captcha.findViewById(R.id.code)).setText("12");
		captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A two-character code ends in the incorrect_security_code toast.
		until(() -> details.getString(R.string.incorrect_security_code).equals(toast()));

		// A code the server refuses: the button stays locked for 30 s.
		TextView confirm = details.findViewById(R.id.confirm_button);
		confirm.performClick();
		// Each confirm makes a new dialog, so the wait compares against the previous one.
		until(() -> dialog() != captcha && dialog().findViewById(R.id.code) != null);
		AlertDialog wrong = (AlertDialog) dialog();
		((TextView) wrong.findViewById(R.id.code)).setText("abcd");
		wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> details.getString(R.string.confirm_payment_result).equals(toast()) && !confirm.isEnabled());
		// After the refused code, the server still has the transaction waiting for payment.
		assertEquals("Menunggu Pembayaran", status(id));
		// Advancing the clock 30 s is what re-enables the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(confirm.isEnabled());

		confirm.performClick();
		until(() -> dialog() != wrong && dialog().findViewById(R.id.code) != null);
		AlertDialog captcha2 = (AlertDialog) dialog();
		((TextView) captcha2.findViewById(R.id.code)).setText(runner.server.lastCode("budi"));
		captcha2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An accepted code restarts the details screen, and the server then reports the
		// transaction as Sedang Diproses.
		until(() -> runner.current != details);
		assertEquals("Sedang Diproses", status(id));

		// Pending: the screen polls every 5 s and restarts itself once the server is done.
		Activity processing = runner.current;
		// until allows ten seconds, which covers at least one 5 s poll before the screen restarts
		// with the finished transaction.
		until(() -> runner.current != processing && ((TransactionDetailsActivity) runner.current).transaction != null);
		TransactionDetailsActivity done = (TransactionDetailsActivity) runner.current;
		assertTrue(runner.texts().contains("Sukses"));

		done.findViewById(R.id.testimonial).performClick();
		Dialog form = dialog();
		((TextView) form.findViewById(R.id.message)).setText("Cepat sekali");
		form.findViewById(R.id.send).performClick();
		// Sending a testimonial restarts the details screen, which then loads the saved
		// testimonial.
		until(() -> runner.current != done);
		TransactionDetailsActivity again = (TransactionDetailsActivity) runner.current;
		until(() -> again.testimonial != null);
		assertEquals("Cepat sekali", again.testimonial.getMessage());

		// With a testimonial present, the same button opens a view dialog whose edit button
		// reopens the form.
		again.findViewById(R.id.testimonial).performClick();
		dialog().findViewById(R.id.edit).performClick();
		Dialog edit = dialog();
		((TextView) edit.findViewById(R.id.message)).setText("Cepat dan murah");
		edit.findViewById(R.id.send).performClick();
		until(() -> runner.current != again);
		// The edited message is read back from the server rather than from the screen.
		assertEquals("Cepat dan murah", get("requests[testimonial][transaction_id]=" + id)
				.getJSONObject("testimonial").getJSONObject("results").getString("message"));
	}

	@Test
	public void deliveryTrackingAndPayingTheBill() throws Exception {
		signIn("budi", "budi-token-0001");
		// The first order is paid from balance with shipping details and a courier, and the second
		// is for a customer id; both are paid from balance so the server can complete them.
		int goods = order("voucher_id=31&payment=balance&shipping_name=Budi&shipping_phone=081234567890"
				+ "&shipping_city_id=3273&shipping_postal_code=40111&shipping_address=Jl.+Dago+1&courier=jne_reg");
		int check = order("voucher_id=24&customer_id=512345678901&payment=balance");
		HomeActivity home = home();
		// Once both orders are Sukses, the airway bill number is read from the goods order's
		// shipping details.
		until(() -> "Sukses".equals(status(goods)) && "Sukses".equals(status(check)));
		String awb = get("requests[transaction_details][id]=" + goods).getJSONObject("transaction_details")
				.getJSONObject("results").getJSONObject("shipping").getString("awb_number");

		// The newest transaction is the second order, so opening from the list lands on it, and
		// its pay button shows.
		TransactionDetailsActivity bill = openFromList(home);
		assertEquals(check, bill.transaction.getId());
		TextView pay = bill.findViewById(R.id.payButton);
		assertTrue(pay.isShown());
		pay.performClick();
		Dialog checkout = dialog();
		assertTrue(texts(checkout.getWindow().getDecorView()).contains("Bayar Tagihan PLN"));
		// The checkout comes prefilled with the customer id of the opened transaction.
		assertEquals("512345678901", ((TextView) checkout.findViewById(R.id.customerId)).getText().toString());
		BalanceJobsTest.pick(checkout.findViewById(R.id.payment), "Saldo");
		checkout.findViewById(R.id.buttonBuy).performClick();
		// Buying makes a new transaction whose details replace the bill screen.
		until(() -> runner.current != bill && ((TransactionDetailsActivity) runner.current).transaction != null);
		assertEquals("Bayar Tagihan PLN", ((TransactionDetailsActivity) runner.current).transaction.getVoucherName());

		runner.current.finish();
		// The goods order is opened directly by passing its id as the intent's id extra.
		TransactionDetailsActivity shipped = runner.launch(TransactionDetailsActivity.class,
				new Intent(bill, TransactionDetailsActivity.class).putExtra("id", goods));
		until(() -> shipped.transaction != null && shipped.findViewById(R.id.viewStatus) != null);
		assertTrue(runner.texts().contains(awb));
		shipped.findViewById(R.id.viewStatus).performClick();
		WebView tracking = dialog().findViewById(R.id.webView);
		// The tracking dialog loads the server's delivery status page built from the transaction
		// id and the airway bill number.
		assertEquals(runner.server.getBaseUrl() + "/status-pengiriman/trx/" + goods + "/" + awb,
				shadowOf(tracking).getLastLoadedUrl());
	}

	/** The answer of a poll that went out before the screen closed opens it no more. */
	@Test
	public void closedDetailsPollNoMore() throws Exception {
		signIn("budi", "budi-token-0001");
		int id = order("voucher_id=3&phone=081234567890&payment=bank_bca");
		TransactionDetailsActivity details = openFromList();
		// Cancelling directly on the server changes the transaction behind the open screen's back.
		assertTrue(post("/api/v2/cancel_transaction", "id=" + id).getBoolean("success"));
		// the next poll goes out (every 5 s), then the user leaves, in the same pass of the main
		// looper, before its answer comes
		new Handler(Looper.getMainLooper()).postDelayed(details::finish, 5000);
		// After 5 s both the poll and the finish have run, and the assert shows polling was on
		// while the screen is closing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(details.autoRefresh && details.isFinishing());
		// This idles for up to a second with a condition that never holds, giving the poll's
		// answer time to arrive and be handled.
		runner.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return false;
		}, 1000);
		// runner.current still being the closed screen shows that the answer started no new
		// details screen.
		assertEquals(details, runner.current);
	}

	@Test
	public void complaintLockAndCancel() throws Exception {
		signIn("budi", "budi-token-0001");
		int id = order("voucher_id=3&phone=081234567890&payment=bank_bca");
		TransactionDetailsActivity details = openFromList();

		details.findViewById(R.id.help).performClick();
		// The help button opens a menu dialog, and its help1 entry leads to a form with account
		// name and amount fields.
		dialog().findViewById(R.id.help1).performClick();
		Dialog form = dialog();
		((TextView) form.findViewById(R.id.accountName)).setText("Budi");
		((TextView) form.findViewById(R.id.amount)).setText("25300");
		form.findViewById(R.id.button).performClick();
		until(() -> !form.isShowing());
		// Sending the form closes it and ends in the toast that reports the message as sent.
		until(() -> toast().startsWith("Pesan Anda telah terkirim"));
		details.findViewById(R.id.help).performClick();
		dialog().findViewById(R.id.help2).performClick();
		// The help2 entry answers with the send_feedback_notice toast.
		until(() -> details.getString(R.string.send_feedback_notice).equals(toast()));

		// The first options item is the cancel action, and performItemAction fires it as a tap
		// would.
		MenuItem cancel = details.optionsMenu.getItem(0);
		assertEquals(details.getString(R.string.cancel_transaction), cancel.getTitle().toString());
		((MenuBuilder) details.optionsMenu).performItemAction(cancel, 0);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the cancel returns to the transactions list, and the server reports the order
		// as Dibatalkan.
		until(() -> runner.current instanceof TransactionsActivity);
		assertEquals("Dibatalkan", status(id));
	}
}

/** The steps that the job tests of transactions, balance and deposits share. */
abstract class TransactionJobSteps extends JobTestSupport {

	/**
	 * Starts the app until Home shows. From then on frames come only as the clock moves (see
	 * until): an endless animation (the arrow by the confirm button) would keep idle() busy.
	 */
	HomeActivity home() throws Exception {
		HomeActivity home = startAppUntil(HomeActivity.class);
		ShadowChoreographer.setPaused(true);
		return home;
	}

	TransactionsActivity openTransactions() throws Exception {
		// This starts the app again on each call, so tests that already hold Home pass it to the
		// overload instead.
		return openTransactions(home());
	}

	TransactionsActivity openTransactions(HomeActivity home) throws Exception {
		// Tapping the transactions item of the bottom navigation opens the list screen.
		home.findViewById(R.id.navb_transaksi).performClick();
		until(() -> runner.current instanceof TransactionsActivity);
		return (TransactionsActivity) runner.current;
	}

	/** Opens the newest transaction from the list, as the user taps it. */
	TransactionDetailsActivity openFromList() throws Exception {
		return openFromList(home());
	}

	TransactionDetailsActivity openFromList(HomeActivity home) throws Exception {
		TransactionsActivity screen = openTransactions(home);
		RecyclerView all = list(screen, 0);
		// Waits for both adapter data and laid-out child rows, because getChildAt returns only
		// views that are already bound.
		until(() -> all.getAdapter().getItemCount() > 0 && all.getChildCount() > 0);
		all.getChildAt(0).performClick();
		until(() -> runner.current instanceof TransactionDetailsActivity
				&& ((TransactionDetailsActivity) runner.current).transaction != null);
		return (TransactionDetailsActivity) runner.current;
	}

	static RecyclerView list(Activity screen, int tab) {
		ViewPager pager = screen.findViewById(R.id.pager);
		// The tab index selects the pager adapter's fragment, and its getView is null until that
		// fragment's view exists, so only tabs already shown or prepared by the pager can be read.
		return ((BalanceActivity.PagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recyclerView);
	}

	static View tab(Activity screen, int index) {
		// The TabLayout's first child is the strip that holds one tab view per index.
		return ((ViewGroup) ((TabLayout) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index);
	}

	/** Runs the app (its clock moving on as a device's does, frames included) until the condition holds. */
	void until(BooleanSupplier condition) throws Exception {
		// Each step moves the main looper's clock 20 ms and runs whatever falls due, so delayed
		// tasks such as polls and lock timers advance as on a device, within runUntil's 10000
		// limit.
		runner.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		}, 10000);
		// runUntil can return without the condition holding, so this assert turns a timeout into a
		// test failure.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The screen as the system brings it back after the app's process was ended (made anew from
	 * its saved state), and the list of its first restored tab.
	 */
	<T extends FragmentActivity> RecyclerView restoredList(Class<T> screen, Intent intent) throws Exception {
		// setup takes the first instance through create, start and resume, and the wait lets its
		// tab fragments be added before state is saved.
		ActivityController<T> before = Robolectric.buildActivity(screen, intent).setup();
		until(() -> before.get().getSupportFragmentManager().getFragments().size() > 0);
		Bundle state = new Bundle();
		// The bundle is filled before teardown, just as the system saves a screen's state before
		// destroying it.
		before.saveInstanceState(state).pause().stop().destroy();
		// setup(state) builds a new instance from the bundle, so its fragments come back from
		// saved state and not from a fresh start.
		T again = Robolectric.buildActivity(screen, intent).setup(state).get();
		return again.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.recyclerView);
	}

	/** Pulls the list down, as the user does to refresh it. */
	static void refresh(SwipeRefreshLayout layout) throws Exception {
		// The listener is read by reflection from the mListener field and called directly, the
		// same callback a finished pull-down reaches; getDeclaredField throws if the field is
		// absent.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// Texts are collected depth first in child order, so the list follows the layout's order;
		// for example, a row with a title and a price gives the title, then the price.
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	/** The latest dialog, once the messages that show it (and run its show listener) are handled. */
	static Dialog dialog() {
		// The 50 ms lets posted show messages and the show listener run first, and the result is
		// null when no dialog has been shown yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return ShadowDialog.getLatestDialog();
	}

	/** The text of the latest toast (CustomToast puts it in its own view). */
	static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		// An empty string stands for no toast, so callers can use equals or startsWith without a
		// null check, and the view's texts are joined with spaces.
		return ShadowToast.getLatestToast() == null ? "" : String.join(" ", texts(ShadowToast.getLatestToast().getView())).trim();
	}

	/** A POST to the server as the app makes it, with budi's auth fields. */
	JSONObject post(String path, String form) throws Exception {
		// The form body carries the test account's auth fields in front, the reply is read whole
		// as UTF-8 and parsed as JSON, and HttpURLConnection throws on an error status when the
		// input stream is opened.
		HttpURLConnection c = (HttpURLConnection) new URL(runner.server.getBaseUrl() + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("auth_username=budi&auth_token=budi-token-0001&" + form).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	JSONObject get(String requests) throws Exception {
		// Only brackets are percent-encoded, so requests[transaction_details][id]=5 becomes
		// requests%5Btransaction_details%5D%5Bid%5D=5, and values must already be form-safe.
		return post("/api/v2/get", requests.replace("[", "%5B").replace("]", "%5D"));
	}

	/** A transaction made on the server, as the checkout makes it. */
	int order(String form) throws Exception {
		JSONObject reply = post("/api/v2/order", form);
		// The whole reply serves as the failure message, so a refused order shows the server's
		// reason.
		assertTrue(reply.toString(), reply.getBoolean("success"));
		return reply.getJSONObject("results").getInt("id");
	}

	String status(int id) {
		// Checked exceptions are wrapped so that status can run inside until's BooleanSupplier,
		// which cannot throw them.
		try {
			return get("requests[transaction_details][id]=" + id).getJSONObject("transaction_details")
					.getJSONObject("results").getString("status");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
