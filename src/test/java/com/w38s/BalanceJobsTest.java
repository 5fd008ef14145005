/*
 * Covers the balance and deposit screens against the local server. The tests send balance,
 * including validation and a wrong password, then check the history tabs and the date filter. They
 * also follow a web page link that opens the send sheet, take a deposit from amount entry to
 * confirmation, and use the complaint and cancel actions on a deposit's details. Balances are read
 * straight from the server through balanceOf, so each step is checked against the server's own
 * figures.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J19 balance, J20 deposits. */
public class BalanceJobsTest extends TransactionJobSteps {

	@Test
	public void balanceHistoryFilterAndSendBalance() throws Exception {
		signIn("budi", "budi-token-0001");
		BalanceActivity balance = openBalance();
		assertTrue(runner.texts().contains("Rp 250.000"));

		Dialog send = sendDialog(balance);
		((TextView) send.findViewById(R.id.user)).setText("si");
		send.findViewById(R.id.button).performClick();
		// A 2-character username and an empty password both show errors at once, before any
		// request is sent.
		assertEquals(balance.getString(R.string.error_username_length), error(send, R.id.user));
		assertEquals(balance.getString(R.string.password_length_helper), error(send, R.id.password));
		fill(send, "siti", "10000", "makan", "salah12");
		send.findViewById(R.id.button).performClick();
		until(() -> texts(dialog().getWindow().getDecorView()).contains("Password salah"));
		assertEquals(null, error(send, R.id.user));
		// The wrong password leaves the sender at the starting 250000.
		assertEquals(250000, balanceOf("budi-token-0001", "budi"));

		Dialog again = sendDialog(balance);
		fill(again, "siti", "10000", "makan", "rahasia1");
		again.findViewById(R.id.button).performClick();
		// A successful send restarts the screen, so this waits for a new instance.
		until(() -> runner.current != balance);
		assertEquals(240000, balanceOf("budi-token-0001", "budi"));
		// 250000 - 10000 gives the sender's 240000, and the recipient's 60000 means it started at
		// 50000.
		assertEquals(60000, balanceOf("siti-token-0002", "siti"));
		BalanceActivity after = (BalanceActivity) runner.current;
		until(() -> "Rp 240.000".equals(((TextView) after.findViewById(R.id.accountBalance)).getText().toString()));
		RecyclerView debet = list(after, 1);
		tab(after, 1).performClick();
		// Waits for both the adapter count and the laid-out children, so the row texts exist
		// before they are read.
		until(() -> debet.getAdapter().getItemCount() == 1 && debet.getChildCount() == 1);
		assertTrue(texts(debet).contains("Kirim saldo ke siti (makan)"));
		RecyclerView kredit = list(after, 2);
		tab(after, 2).performClick();
		until(() -> kredit.getAdapter().getItemCount() == 1 && kredit.getChildCount() == 1);
		assertTrue(texts(kredit).contains("Saldo awal"));

		((Toolbar) after.findViewById(R.id.toolbar)).getMenu().getItem(1).getActionView().performClick();
		Dialog filter = dialog();
		((TextView) filter.findViewById(R.id.sDate1)).setText("01-01-2023");
		((TextView) filter.findViewById(R.id.sDate2)).setText("31-12-2023");
		filter.findViewById(R.id.sDate2).performClick();
		CalendarView calendar = OrderScreenJobsTest.findCalendar(dialog().getWindow().getDecorView());
		SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		// The end date's calendar opens on the end date, and its minimum is the start date, so the
		// end cannot be picked before the start.
		assertEquals(day.parse("31-12-2023").getTime(), calendar.getDate());
		assertEquals(day.parse("01-01-2023").getTime(), calendar.getMinDate());
		dialog().dismiss();
		((TextView) filter.findViewById(R.id.sDate2)).setText("31-12-2023");
		filter.findViewById(R.id.sButton1).performClick();
		// Applying the filter starts the screen again.
		until(() -> runner.current != after);
		RecyclerView all = list(runner.current, 0);
		until(() -> all.getAdapter().getItemCount() == 1 && all.getChildCount() == 1);
		assertTrue(texts(all).contains("Saldo awal"));
		// the screen brought back after the process was ended: the tabs that the system restores keep their filter
		RecyclerView restored = restoredList(BalanceActivity.class, runner.current.getIntent());
		until(() -> restored.getAdapter().getItemCount() == 1 && restored.getChildCount() == 1);
		assertTrue(texts(restored).contains("Saldo awal"));
	}

	/** A page's send-balance link opens the sheet once: the screen that a send restarts shows none. */
	@Test
	public void sendBalanceLinkOpensTheSheetOnce() throws Exception {
		signIn("budi", "budi-token-0001");
		HomeActivity home = home();
		String base = runner.server.getBaseUrl();
		WebViewActivity page = runner.launch(WebViewActivity.class, new Intent(home, WebViewActivity.class).putExtra("url", base + "/promo"));
		WebView web = page.findViewById(R.id.webView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ContentJobsTest.link(base + "/akun/transfer-saldo"));
		until(() -> runner.current instanceof BalanceActivity);
		BalanceActivity balance = (BalanceActivity) runner.current;
		Dialog send = dialog();
		fill(send, "siti", "10000", "", "rahasia1");
		send.findViewById(R.id.button).performClick();
		until(() -> runner.current != balance);
		runner.run(300);
		Dialog latest = dialog();
		// The restarted screen must not show the send sheet again, whatever dialog came last.
		assertFalse(latest.isShowing() && latest.findViewById(R.id.user) != null);
	}

	@Test
	public void depositConfirmedByTransfer() throws Exception {
		signIn("budi", "budi-token-0001");
		BalanceActivity balance = openBalance();
		balance.findViewById(R.id.addBalance).performClick();
		until(() -> runner.current instanceof DepositActivity);
		DepositActivity deposit = (DepositActivity) runner.current;
		deposit.findViewById(R.id.button).performClick();
		assertEquals(deposit.getString(R.string.error_deposit_amount), error(deposit.findViewById(R.id.amount)));
		((TextView) deposit.findViewById(R.id.amount)).setText("5000");
		pick(deposit.findViewById(R.id.payment), "Transfer Bank BRI");
		deposit.findViewById(R.id.button).performClick();
		// 5000 is below the server's minimum of 10000, and the server's range message shows in a
		// dialog.
		until(() -> texts(dialog().getWindow().getDecorView()).contains("Jumlah deposit Rp 10.000 sampai Rp 10.000.000"));
		dialog().dismiss();

		((TextView) deposit.findViewById(R.id.amount)).setText("50000");
		deposit.findViewById(R.id.button).performClick();
		until(() -> runner.current instanceof DepositDetailsActivity && runner.texts().contains("0123456789012345"));
		DepositDetailsActivity details = (DepositDetailsActivity) runner.current;
		assertTrue(runner.texts().contains("Rp 50.000"));
		details.findViewById(R.id.confirm_button).performClick();
		until(() -> runner.current != details && runner.texts().contains("Sukses"));
		// 250000 plus the confirmed 50000 gives 300000.
		assertEquals(300000, balanceOf("budi-token-0001", "budi"));
	}

	@Test
	public void depositComplaintLockAndCancel() throws Exception {
		signIn("budi", "budi-token-0001");
		// The deposit is created through the API, so the details screen can be opened directly
		// with its id.
		int id = post("/api/v2/deposit", "amount=20000&payment=bank_bsm").getJSONObject("results").getInt("id");
		home();
		ActivityController<DepositDetailsActivity> screen = Robolectric.buildActivity(DepositDetailsActivity.class,
				new android.content.Intent(runner.current, DepositDetailsActivity.class).putExtra("id", id)).setup();
		DepositDetailsActivity details = screen.get();
		// Setting runner.current makes the helpers follow this screen, while the controller is
		// kept so the test can destroy the screen later.
		runner.current = details;
		// Both the loaded deposit and the visible content are awaited, so the buttons act on real
		// data.
		until(() -> details.deposit != null && details.findViewById(R.id.content).getVisibility() == View.VISIBLE);

		details.findViewById(R.id.help).performClick();
		dialog().findViewById(R.id.help1).performClick();
		Dialog form = dialog();
		((TextView) form.findViewById(R.id.accountName)).setText("Budi");
		form.findViewById(R.id.button).performClick();
		until(() -> !form.isShowing());
		until(() -> toast().startsWith("Pesan Anda telah terkirim"));
		details.findViewById(R.id.help).performClick();
		dialog().findViewById(R.id.help2).performClick();
		until(() -> details.getString(R.string.send_feedback_notice).equals(toast()));

		((MenuBuilder) details.menu).performItemAction(details.menu.getItem(0), 0);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> runner.current instanceof DepositActivity);
		assertEquals("Dibatalkan", get("requests[deposit_details][id]=" + id).getJSONObject("deposit_details")
				.getJSONObject("results").getString("status"));
		// the closed screen's arrow bounces no more
		View arrow = details.findViewById(R.id.arrow);
		screen.pause().stop().destroy();
		float at = arrow.getTranslationY();
		// 12 steps of 100 ms cover 1.2 s of looper time, and the arrow's position must not move in
		// any step after destroy.
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(at, arrow.getTranslationY(), 0f);
		}
	}

	private BalanceActivity openBalance() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.navb_saldo).performClick();
		until(() -> runner.current instanceof BalanceActivity);
		BalanceActivity balance = (BalanceActivity) runner.current;
		RecyclerView all = list(balance, 0);
		// At least one row in the first list shows the history has loaded.
		until(() -> all.getAdapter().getItemCount() > 0);
		return balance;
	}

	private Dialog sendDialog(BalanceActivity balance) throws Exception {
		Toolbar toolbar = balance.findViewById(R.id.toolbar);
		// Both toolbar items must be present before item 0 is tapped.
		until(() -> toolbar.getMenu().size() == 2);
		((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(0), 0);
		return dialog();
	}

	private static void fill(Dialog send, String user, String amount, String note, String password) {
		((TextView) send.findViewById(R.id.user)).setText(user);
		((TextView) send.findViewById(R.id.amount)).setText(amount);
		((TextView) send.findViewById(R.id.note)).setText(note);
		((TextView) send.findViewById(R.id.password)).setText(password);
	}

	private static String error(Dialog dialog, int field) {
		return error(dialog.findViewById(field));
	}

	private static String error(View field) {
		CharSequence error = ((TextInputLayout) field.getParent().getParent()).getError();
		return error == null ? null : error.toString();
	}

	/** Chooses an entry of a drop-down field as the user taps it: its text, then the listener the app set. */
	static void pick(AutoCompleteTextView field, String entry) {
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			if (field.getAdapter().getItem(i).toString().equals(entry)) {
				// Passing false fills the text without filtering. The listener then receives null
				// for the parent and view, so it may use only the position and id.
				field.setText(entry, false);
				field.getOnItemClickListener().onItemClick(null, null, i, i);
				return;
			}
		}
		// An entry the adapter does not offer fails with its name. A field with no listener would
		// instead throw NullPointerException above.
		throw new AssertionError(entry + " is not offered");
	}

	private long balanceOf(String token, String username) throws Exception {
		// %5B and %5D are the URL-encoded brackets of requests[0]. The balance is read as a long
		// from the account section.
		return post("/api/v2/get", "auth_username=" + username + "&auth_token=" + token + "&requests%5B0%5D=account")
				.getJSONObject("account").getJSONObject("results").getLong("balance");
	}
}
