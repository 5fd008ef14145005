/*
 * Drives whole purchase flows of the app under Robolectric. One path runs from sign-in and app
 * start through the checkout dialog to the transaction screen. The other covers the
 * shipping-address list with its add sheet, delete menu and row cap. Each test acts on real views
 * and then checks the result in two places: the local shipping_address table, read through
 * AppDatabaseHelper, and the server's own record, read by HTTP posts to its /api/v2/get endpoint.
 * The runner is copied into a ProductJobsTest instance before each test, so that class's screen
 * helpers wait on the same app. Dialogs are always taken as the newest one shown.
 */
package com.w38s;

import static com.w38s.ProductJobsTest.dialogView;
import static com.w38s.ProductJobsTest.find;
import static com.w38s.ProductJobsTest.item;
import static com.w38s.ProductJobsTest.tap;
import static com.w38s.ProductJobsTest.texts;
import static com.w38s.ProductJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.app.network.AppDatabaseHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

/** J13 buying through CheckoutDialog and J14 shipping addresses, from the app's start. */
public class CheckoutJobsTest extends JobTestSupport {
	/**
	 * Its instance helpers (waitFor, openDetails, screen) are called throughout; the runner they
	 * act through is assigned in shareRunner.
	 */
	private final ProductJobsTest screens = new ProductJobsTest();

	@Before
	public void shareRunner() {
		// Points screens at this test's runner so waits and lookups made through it follow the
		// same running app.
		screens.runner = runner;
	}

	@Test
	public void buyFromHomeWithBalance() throws Exception {
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		tap(find(item(screens.waitFor("Telkomsel 10.000")), "Beli"));
		Dialog checkout = ShadowDialog.getLatestDialog();
		// The dialog must already show the product, the price Rp 11.150 that the final balance
		// check deducts, and the balance payment option.
		assertTrue(texts(dialogView()).containsAll(java.util.List.of("Telkomsel 10.000", "Rp 11.150", "Saldo")));
		text(checkout, R.id.phoneNumber, "081234567890");
		checkout.findViewById(R.id.buttonBuy).performClick();

		// openedTransaction waits up to 8000 ms for the buy to lead to TransactionDetailsActivity.
		TransactionDetailsActivity details = openedTransaction();
		JSONObject trx = trx("budi-token-0001", details);
		assertEquals("081234567890", trx.getString("phone"));
		assertEquals("balance", trx.getJSONObject("payment").getString("id"));
		// Paid from balance: 250000 less 11150 leaves 238850.
		assertEquals(250000 - 11150, balance("budi-token-0001"));
	}

	@Test
	public void buyFromOrderScreenWithBalance() throws Exception {
		// home() signs in with the same token and waits for all seven Home sections, so no
		// separate signIn is needed.
		HomeActivity home = HomeJobsTest.home(this, runner);
		// The third section of the pages layout is the category grid; its first tile opens
		// OrderActivity.
		RecyclerView grid = ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(2).findViewById(R.id.recyclerView);
		grid.getChildAt(0).performClick();
		// The phone number is typed only once providerNames is filled, meaning the order screen
		// has finished its first load.
		HomeJobsTest.waitFor(runner, () -> runner.current instanceof OrderActivity
				&& ((OrderActivity) runner.current).providerNames != null && !((OrderActivity) runner.current).providerNames.isEmpty());
		OrderActivity order = (OrderActivity) runner.current;
		((EditText) order.findViewById(R.id.phoneNumber)).setText("081234567890");
		RecyclerView vouchers = order.findViewById(R.id.recyclerView);
		HomeJobsTest.waitFor(runner, () -> find(vouchers, "Telkomsel 10.000") != null);
		tap(find(item(find(vouchers, "Telkomsel 10.000")), "Beli"));
		// No phone is typed in the dialog; the number entered on the order screen is what the
		// server record must carry.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonBuy).performClick();

		JSONObject trx = trx("budi-token-0001", openedTransaction());
		assertEquals("081234567890", trx.getString("phone"));
		assertEquals(250000 - 11150, balance("budi-token-0001"));
	}

	@Test
	public void buyFromHomeByBankTransfer() throws Exception {
		signIn("budi", "budi-token-0001");
		HomeActivity home = startAppUntil(HomeActivity.class);
		tap(find(item(screens.waitFor("Telkomsel 25.000")), "Beli"));
		Dialog checkout = ShadowDialog.getLatestDialog();
		text(checkout, R.id.phoneNumber, "081298765432");
		// Paying by bank transfer instead of balance leaves the transaction waiting for payment.
		pick(checkout.findViewById(R.id.payment), "Transfer Bank BCA");
		checkout.findViewById(R.id.buttonBuy).performClick();
		// Followed up to the start of the details screen only: its polling of a transaction that
		// waits for payment keeps Robolectric's looper busy (TransactionDetailsActivity's part).
		for (int i = 0; i < 400 && !home.isFinishing(); i++) {
			// At most 400 rounds of 20 ms, about 8 seconds, until Home finishes after starting the
			// details screen.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The details screen is read from the started intent instead of runner.current; its id
		// extra names the server transaction.
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(TransactionDetailsActivity.class.getName(), opened.getComponent().getClassName());
		JSONObject trx = trx("budi-token-0001", opened.getIntExtra("id", 0));
		assertEquals("bank_bca", trx.getJSONObject("payment").getString("id"));
		assertEquals("Telkomsel 25.000", trx.getJSONObject("voucher").getString("name"));
		assertTrue(trx.getBoolean("is_waiting_payment"));
		// Nothing is taken from the balance while payment is pending, so it stays at 250000.
		assertEquals(250000, balance("budi-token-0001"));
	}

	@Test
	public void buyGoodsFromDetailsWithNewAddressAndCourier() throws Exception {
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		ProductDetailsActivity product = screens.openDetails("Charger Fast Charging 18W");
		// No saved address yet: the address screen opens on its add sheet.
		product.findViewById(R.id.buttonBuy).performClick();
		assertEquals("Tambahkan alamat pengiriman terlebih dahulu", toast());
		runner.runUntil(() -> runner.current instanceof ShippingAddressActivity, 5000);
		// The add sheet is the newest dialog; the saved address then appears in the list as one
		// line.
		addAddress(ShadowDialog.getLatestDialog(), "Budi Santoso", "40111");
		screens.waitFor("Jl. Dago No. 10, Kota Bandung, Jawa Barat 40111");

		runner.current.onBackPressed();
		// runner.current is set back to the product screen by hand, so the buy tap and later waits
		// act on it.
		runner.current = product;
		product.findViewById(R.id.buttonBuy).performClick();
		Dialog checkout = ShadowDialog.getLatestDialog();
		// For goods the phone field is hidden; the phone comes from the saved address, as the
		// shipping.to.phone check below shows.
		assertEquals(View.GONE, checkout.findViewById(R.id.phoneNumberLayout).getVisibility());
		AutoCompleteTextView couriers = checkout.findViewById(R.id.courier);
		// Courier options arrive after the dialog opens; picking before the field is enabled and
		// has an adapter would find no entries.
		runner.runUntil(() -> couriers.isEnabled() && couriers.getAdapter() != null, 5000);
		pick(couriers, "J&T EZ - Rp 30.000 (Estimasi: 4-5)");
		checkout.findViewById(R.id.buttonBuy).performClick();

		TransactionDetailsActivity details = openedTransaction();
		JSONObject shipping = trx("budi-token-0001", details).getJSONObject("shipping");
		assertEquals("Kota Bandung", shipping.getJSONObject("to").getString("city"));
		// The address was typed as +62 812-3456-7890 and the server holds it as 081234567890.
		assertEquals("081234567890", shipping.getJSONObject("to").getString("phone"));
		assertEquals("J&T EZ", shipping.getJSONObject("courier").getString("name"));
		// 135000 left: 250000 less 85000 and the 30000 of the picked courier.
		assertEquals(250000 - 85000 - 30000, balance("budi-token-0001"));
	}

	@Test
	public void shippingAddressesAddDeleteAndAtMostFifty() throws Exception {
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		runner.current.findViewById(R.id.navb_akun).performClick();
		runner.runUntil(() -> runner.current instanceof AccountActivity, 5000);
		tap(screens.waitFor("Alamat Pengiriman"));
		runner.runUntil(() -> runner.current instanceof ShippingAddressActivity, 5000);
		ShippingAddressActivity addresses = (ShippingAddressActivity) runner.current;
		screens.waitFor("Belum ada alamat pengiriman");

		addresses.findViewById(R.id.fab).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertNull(((EditText) sheet.findViewById(R.id.kota)).getKeyListener()); // picked from the province's cities, never typed
		// Saving an empty sheet must set three field errors and write nothing.
		sheet.findViewById(R.id.saveAddress).performClick();
		assertEquals("Nama penerima wajib diisi", error(sheet, R.id.name));
		assertEquals("Pilih kota", error(sheet, R.id.kota));
		assertEquals("Kode pos harus 5 angka", error(sheet, R.id.kodePos));
		// A four-digit postal code keeps only that error, the filled name clears its own, and the
		// table stays empty.
		addAddress(sheet, "Budi Santoso", "4011");
		assertEquals("Kode pos harus 5 angka", error(sheet, R.id.kodePos));
		assertNull(error(sheet, R.id.name));
		assertEquals(0, count("shipping_address"));
		text(sheet, R.id.kodePos, "40111");
		// With five digits the save succeeds, and this first save moves the app off the address
		// screen after the toast.
		sheet.findViewById(R.id.saveAddress).performClick();
		assertEquals("Alamat pengiriman ditambahkan", toast());
		runner.runUntil(() -> runner.current != addresses, 5000);
		// rows asserts exactly one row and drops its id; the same values feed the bulk insert near
		// the end.
		ContentValues row = rows("select * from shipping_address");
		// The phone typed as +62 812-3456-7890 is stored as 081234567890, and province and city
		// are stored by id.
		assertEquals("081234567890", row.getAsString("phone"));
		assertEquals("32", row.getAsString("province_id"));
		assertEquals("3273", row.getAsString("city_id"));

		// with the list shown, each save closes the sheet and adds a row
		for (String receiver : new String[]{"Ani Lestari", "Cici Permata"}) {
			runner.current.findViewById(R.id.fab).performClick();
			Dialog next = ShadowDialog.getLatestDialog();
			addAddress(next, receiver, "40112");
			assertFalse(next.isShowing());
		}
		screens.waitFor("Cici Permata");
		// Three rows: the first address plus the two from the loop.
		assertEquals(3, count("shipping_address"));
		// delete the first row, undo, then delete the second: the second goes
		deleteFromMenu("Budi Santoso");
		// The snackbar action undoes the first deletion; one second of looper time lets the list
		// restore it.
		runner.current.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		deleteFromMenu("Ani Lestari");
		// Five seconds of looper time let the second deletion go through, so the table goes from 3
		// rows to 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, count("shipping_address"));
		screens.waitFor("Budi Santoso");
		assertNull(find(screens.screen(), "Ani Lestari"));
		// The remaining rows are deleted without undo, each followed by the same five-second idle.
		for (String receiver : new String[]{"Budi Santoso", "Cici Permata"}) {
			deleteFromMenu(receiver);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		assertEquals(0, count("shipping_address"));
		screens.waitFor("Belum ada alamat pengiriman");
		runner.current.findViewById(R.id.fab).performClick();
		addAddress(ShadowDialog.getLatestDialog(), "Dedi", "40113");
		// One new address hides the empty view again.
		assertEquals(View.GONE, runner.current.findViewById(R.id.empty).getVisibility());

		// Fifty copies of the stored row go straight into the table, making 51 with the one just
		// added.
		try (AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication())) {
			SQLiteDatabase db = helper.getWritableDatabase();
			for (int i = 0; i < 50; i++) db.insert("shipping_address", null, row);
		}
		runner.current.findViewById(R.id.fab).performClick();
		// With 51 rows the fab shows the cap toast instead of the add sheet.
		assertEquals("Maksimal 50 alamat pengiriman", toast());
	}

	@Test
	public void checkoutChecksItsFieldsAndShowsTheServerRefusal() throws Exception {
		signIn("siti", "siti-token-0002");
		startAppUntil(HomeActivity.class);
		tap(find(item(screens.waitFor("Telkomsel 10.000")), "Beli"));
		Dialog checkout = ShadowDialog.getLatestDialog();
		checkout.findViewById(R.id.buttonBuy).performClick();
		// An empty phone field sets the error on its layout and the buy goes no further.
		assertEquals("Nomor HP tidak valid", ((TextInputLayout) checkout.findViewById(R.id.phoneNumberLayout)).getError().toString());
		checkout.dismiss();

		// Siti (balance Rp 50.000) has a saved address; the charger with shipping costs more.
		try (AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication())) {
			// Inserted directly so the goods dialog finds an address without the add sheet;
			// province and city ids are written as numbers.
			ContentValues row = new ContentValues();
			row.put("name", "Siti Aminah");
			row.put("phone", "085712345678");
			row.put("province_id", 31);
			row.put("province", "DKI Jakarta");
			row.put("city_id", 3171);
			row.put("city", "Jakarta Selatan");
			row.put("postal_code", "12110");
			row.put("address", "Jl. Melati No. 5");
			helper.getWritableDatabase().insert("shipping_address", null, row);
		}
		tap(find(item(screens.waitFor("Charger Fast Charging 18W")), "Beli"));
		Dialog goods = ShadowDialog.getLatestDialog();
		text(goods, R.id.quantity, "9");
		goods.findViewById(R.id.buttonBuy).performClick();
		// Quantity 9 is outside 1 to 5 and no courier is picked, so one tap reports both errors.
		assertEquals("Jumlah minimal 1 dan maksimal 5", error(goods, R.id.quantity));
		assertEquals("Pilih kurir", error(goods, R.id.courier));
		text(goods, R.id.quantity, "1");
		AutoCompleteTextView couriers = goods.findViewById(R.id.courier);
		runner.runUntil(() -> couriers.isEnabled() && couriers.getAdapter() != null, 5000);
		pick(couriers, "JNE REG - Rp 9.000 (Estimasi: 2-3)");
		goods.findViewById(R.id.buttonBuy).performClick();
		// The server's refusal text must appear in the dialog's view; up to 10000 ms is allowed
		// for the round trip.
		runner.runUntil(() -> texts(dialogView()).contains("Saldo Anda tidak mencukupi"), 10000);
		assertTrue(texts(dialogView()).contains("Saldo Anda tidak mencukupi"));
		// After the refusal the dialog stays open and the balance stays at 50000.
		assertTrue(goods.isShowing());
		assertEquals(50000, balance("siti-token-0002"));
	}

	// Helpers ---------------------------------------------------------------------------------

	private static void text(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String error(Dialog dialog, int id) {
		// Walks up from the field to the TextInputLayout around it, which holds the error. The
		// field must sit inside one, or the walk fails at the root. Returns null when no error is
		// set.
		View view = dialog.findViewById(id);
		while (!(view instanceof TextInputLayout)) view = (View) view.getParent();
		CharSequence error = ((TextInputLayout) view).getError();
		return error == null ? null : error.toString();
	}

	/** Picks an entry of a dropdown field as a tap on its list does. */
	private void pick(AutoCompleteTextView field, String entry) throws Exception {
		// Opening the dropdown and running the app 50 ms lets the adapter fill before entries are
		// read. Entries match by toString. setListSelection plus performCompletion fills the field
		// as a tap would. An absent entry throws AssertionError.
		field.showDropDown();
		runner.run(50);
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			if (entry.equals(field.getAdapter().getItem(i).toString())) {
				field.setListSelection(i);
				field.performCompletion();
				assertEquals(entry, field.getText().toString());
				return;
			}
		}
		throw new AssertionError("no " + entry);
	}

	/** Fills the add sheet of ShippingAddressActivity for Kota Bandung, Jawa Barat, and saves. */
	private void addAddress(Dialog sheet, String receiver, String postalCode) throws Exception {
		// The phone is given in +62 form; the province is picked before the city, whose list comes
		// from the province.
		text(sheet, R.id.name, receiver);
		text(sheet, R.id.phoneNumber, "+62 812-3456-7890");
		pick(sheet.findViewById(R.id.provinsi), "Jawa Barat");
		pick(sheet.findViewById(R.id.kota), "Kota Bandung");
		text(sheet, R.id.kodePos, postalCode);
		text(sheet, R.id.alamat, "Jl. Dago No. 10");
		sheet.findViewById(R.id.saveAddress).performClick();
	}

	/** Deletes the address row of the receiver through its menu. */
	private void deleteFromMenu(String receiver) throws Exception {
		// Taps the row's menu button, asserts the first item is Hapus and fires it, then idles one
		// second so the list shows the change.
		item(screens.waitFor(receiver)).findViewById(R.id.button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Hapus", popup.getMenu().getItem(0).getTitle().toString());
		popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private TransactionDetailsActivity openedTransaction() throws Exception {
		runner.runUntil(() -> runner.current instanceof TransactionDetailsActivity, 8000);
		return (TransactionDetailsActivity) runner.current;
	}

	private static long count(String table) {
		try (AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication())) {
			// Each call opens its own helper, counts rows with queryNumEntries and closes the
			// helper through try-with-resources.
			return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
		}
	}

	private static ContentValues rows(String sql) {
		try (AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
				android.database.Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
			// Exactly one row is expected; its columns are copied and id removed, so reinserting
			// the values does not carry that id.
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			row.remove("id");
			return row;
		}
	}

	/** The transaction the screen shows, as the server holds it. */
	private JSONObject trx(String token, TransactionDetailsActivity details) throws Exception {
		// The transaction id comes from the screen's intent extra id, or 0 if absent.
		return trx(token, details.getIntent().getIntExtra("id", 0));
	}

	private JSONObject trx(String token, int id) throws Exception {
		// The id goes into the request key, for example requests[transaction_details][id]=42. A
		// section without success true fails with its JSON as message.
		JSONObject section = get(token, "requests[transaction_details][id]=" + id).getJSONObject("transaction_details");
		assertTrue(section.toString(), section.getBoolean("success"));
		return section.getJSONObject("results");
	}

	private long balance(String token) throws Exception {
		// The balance is the results field of the account section.
		return get(token, "requests[0]=account").getJSONObject("account").getJSONObject("results").getLong("balance");
	}

	private JSONObject get(String token, String request) throws Exception {
		// The username is the token's text before its first '-': budi-token-0001 gives budi. A
		// token without '-' makes substring throw.
		String user = token.substring(0, token.indexOf('-'));
		// The request is split at '=' into one key and one value, both URL-encoded; text after a
		// second '=' is dropped.
		String[] pair = request.split("=");
		String body = "auth_username=" + user + "&auth_token=" + token + "&"
				+ URLEncoder.encode(pair[0], "UTF-8") + "=" + URLEncoder.encode(pair[1], "UTF-8");
		// setDoOutput makes HttpURLConnection send the form body as a POST to the server's
		// /api/v2/get.
		HttpURLConnection c = (HttpURLConnection) new URL(runner.server.getBaseUrl() + "/api/v2/get").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \\A delimiter makes Scanner return the whole response as one token, parsed as
			// one JSON object.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}
}
