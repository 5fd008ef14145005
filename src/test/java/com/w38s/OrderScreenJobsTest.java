/*
 * These tests drive the order screen under Robolectric against the runner's server from
 * JobTestSupport. Each one reaches Home through HomeJobsTest.home, taps a product in the grid of
 * Home's third page, and waits until OrderActivity has its provider names. It then types text,
 * taps end icons, or feeds results straight into listeners reached by reflection (the scanner's
 * result handler, the calendar's date listener). Assertions check texts, toasts, dialogs and
 * adapter counts. One test points base_url at a port nothing answers; another registers the
 * Contacts provider under the contacts authority before the picker runs.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.hpulsa.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** J11 the order screen; J39 its sort and image toggles; J35 the contact picker. */
public class OrderScreenJobsTest extends JobTestSupport {

	/** Taps the product of Home's "Produk" grid and waits for its order screen to be ready. */
	private OrderActivity order(HomeActivity home, int product) throws Exception {
		// Child 2 of the pages layout is the third page, the Produk grid. The product argument is
		// a child index of the grid, so it follows the order of the seeded products and needs that
		// row to be laid out.
		RecyclerView grid = ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(2).findViewById(R.id.recyclerView);
		// The screen current before the tap is kept so the wait cannot pass on an OrderActivity
		// opened by an earlier call, as happens when one test opens two products from the same
		// Home.
		android.app.Activity before = runner.current;
		grid.getChildAt(product).performClick();
		// Waiting for non-empty providerNames means the provider list has come from the server
		// before the caller types a number or picks a provider.
		HomeJobsTest.waitFor(runner, () -> runner.current != before && runner.current instanceof OrderActivity
				&& ((OrderActivity) runner.current).providerNames != null && !((OrderActivity) runner.current).providerNames.isEmpty());
		return (OrderActivity) runner.current;
	}

	/**
	 * The cast takes the field's grandparent to be its TextInputLayout. The assertion fails the
	 * test when the icon is hidden, rather than clicking a view that does nothing.
	 */
	static void tapEndIcon(View field) {
		TextInputLayout layout = (TextInputLayout) field.getParent().getParent();
		assertTrue(layout.isEndIconVisible());
		layout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
	}

	/**
	 * getDeclaredField finds only fields declared on the given type itself, not inherited ones.
	 * The type is therefore passed separately, which lets the calendar test use the delegate's
	 * runtime class.
	 */
	static Object field(Object of, Class<?> type, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	/**
	 * The sort assertion compares positions of voucher names in this list of texts on the current
	 * screen.
	 */
	private List<String> shown() {
		return runner.texts();
	}

	/**
	 * The app shows a custom toast view, so its text is read through R.id.toast_text rather than
	 * the toast's plain text.
	 */
	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	@Test
	public void typedNumberPicksTheProviderByTheServersValidatorsAndListsItsVouchers() throws Exception {
		// Grid position 0 is the Pulsa product, as the title check confirms.
		OrderActivity order = order(HomeJobsTest.home(this, runner), 0); // Pulsa
		assertEquals("Pulsa", ((androidx.appcompat.widget.Toolbar) order.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView vouchers = order.findViewById(R.id.recyclerView);
		EditText phone = order.findViewById(R.id.phoneNumber);
		AutoCompleteTextView provider = order.findViewById(R.id.provider);
		assertTrue(((TextInputLayout) phone.getParent().getParent()).isEndIconVisible()); // contact pick

		List<Integer> inserted = insertedRows(vouchers);
		phone.setText("6285712345678"); // normalised to 0857..., Indosat's prefix
		HomeJobsTest.waitFor(runner, () -> "Indosat".equals(provider.getText().toString()));
		assertEquals(3, vouchers.getAdapter().getItemCount());
		assertEquals(List.of(0, 1, 2), inserted); // each voucher inserted at its own row
		assertEquals("Indosat 5.000", ((TextView) vouchers.getChildAt(0).findViewById(R.id.voucher)).getText().toString());

		// a number no validator knows clears the provider and the list
		phone.setText("0000");
		HomeJobsTest.waitFor(runner, () -> provider.getText().length() == 0);
		assertEquals(0, vouchers.getAdapter().getItemCount());

		// the provider chosen from the list: the one the number had, then another
		BalanceJobsTest.pick(provider, "Indosat");
		// Choosing Indosat by hand gives the same three vouchers the typed number gave.
		assertEquals(3, vouchers.getAdapter().getItemCount());
		BalanceJobsTest.pick(provider, "Telkomsel");
		assertEquals("Telkomsel", provider.getText().toString());
		// Telkomsel has five seeded vouchers, so the list is rebuilt for the new provider rather
		// than kept.
		assertEquals(5, vouchers.getAdapter().getItemCount());

		// J39: sort by name instead of price, hide images
		order.findViewById(R.id.sort).performClick();
		assertEquals("Diurutkan berdasarkan nama", toast());
		// By name, "Telkomsel 100.000" comes before "Telkomsel 5.000" because the character 1
		// sorts before 5. By price the order is the reverse, so this proves the sort changed; the
		// wait covers the list redrawing.
		HomeJobsTest.waitFor(runner, () -> shown().indexOf("Telkomsel 100.000") < shown().indexOf("Telkomsel 5.000"));
		order.findViewById(R.id.showHideImage).performClick();
		assertEquals("Gambar disembunyikan", toast());
		// With images hidden, the grid falls back to a single column.
		assertEquals(1, ((GridLayoutManager) vouchers.getLayoutManager()).getSpanCount());

		// opened with a number and no provider (the web page's order link): the number picks it once the vouchers are known
		OrderActivity linked = runner.launch(OrderActivity.class, new Intent(order, OrderActivity.class)
				.putExtra("id", "pulsa").putExtra("phone", "085712345678"));
		// This screen is launched directly with only the id and phone extras, so the provider can
		// appear only from the number.
		HomeJobsTest.waitFor(runner, () -> "Indosat".equals(((TextView) linked.findViewById(R.id.provider)).getText().toString()));
		assertEquals(3, ((RecyclerView) linked.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
	}

	@Test
	public void customerIdFieldTakesAScannedBarcodeOrADateFromTheCalendar() throws Exception {
		HomeActivity home = HomeJobsTest.home(this, runner);
		// Granting the camera permission first makes the end icon open the scanner sheet instead
		// of a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Grid position 6 is a card product: its customer id comes from a barcode and it has no
		// phone field.
		OrderActivity emoney = order(home, 6);
		EditText card = emoney.findViewById(R.id.customerID);
		assertEquals("Nomor Kartu (scan barcode)", ((TextInputLayout) card.getParent().getParent()).getHint().toString());
		assertFalse(emoney.findViewById(R.id.phoneNumber).isShown());
		tapEndIcon(card);
		BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
		ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) sheet.findViewById(R.id.content_frame)).getChildAt(0);
		// The scanner's result handler is set only after the sheet has started it, so the test
		// waits for it before using it.
		HomeJobsTest.waitFor(runner, () -> handler(scanner) != null);
		// Calling handleResult directly stands for a decoded scan. The card number must land in
		// the field and the sheet must close.
		handler(scanner).handleResult(new Result("6032984012345678", null, null, BarcodeFormat.CODE_128));
		assertEquals("6032984012345678", card.getText().toString());
		assertFalse(sheet.isShowing());

		// Grid position 7 is a product whose customer id is a departure date picked from a
		// calendar.
		OrderActivity bus = order(home, 7);
		EditText date = bus.findViewById(R.id.customerID);
		assertEquals("Tanggal Berangkat", ((TextInputLayout) date.getParent().getParent()).getHint().toString());
		tapEndIcon(date);
		Dialog calendar = ShadowDialog.getLatestDialog();
		runner.run(0);
		CalendarView days = findCalendar(calendar.getWindow().getDecorView());
		// The date listener lives on CalendarView's internal delegate, so the test reads it from
		// there and calls it as a tap would.
		Object delegate = field(days, CalendarView.class, "mDelegate");
		CalendarView.OnDateChangeListener picked = (CalendarView.OnDateChangeListener)
				field(delegate, delegate.getClass(), "mOnDateChangeListener");
		// Months are zero-based here, so 11 is December. The field shows dd-MM-yyyy with zero
		// padding, which gives 04-12-2026.
		picked.onSelectedDayChange(days, 2026, 11, 4); // the user taps 4 December 2026
		assertEquals("04-12-2026", date.getText().toString());
		assertFalse(calendar.isShowing());
	}

	@Test
	public void orderScreenTellsWhenTheServerCannotBeReached() throws Exception {
		HomeActivity home = HomeJobsTest.home(this, runner);
		// Port 1 on loopback has nothing listening, so the request fails to connect. commit()
		// writes synchronously, so the next request already sees the new base_url.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("base_url", "http://127.0.0.1:1").commit();
		RecyclerView grid = ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(2).findViewById(R.id.recyclerView);
		grid.getChildAt(1).performClick(); // Paket Data, whose vouchers are not loaded yet
		HomeJobsTest.waitFor(runner, () -> runner.current instanceof OrderActivity && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Gagal terhubung ke server. Periksa koneksi internet Anda.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		// After the failure the voucher list stays empty.
		assertEquals(0, ((RecyclerView) runner.current.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
	}

	/** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the queued click, so the listener has acted before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reflective exceptions are rethrown as AssertionError so this can be called inside a waitFor
	 * lambda, which allows no checked exceptions.
	 */
	private static ZXingScannerView.ResultHandler handler(ZXingScannerView scanner) {
		try {
			return (ZXingScannerView.ResultHandler) field(scanner, ZXingScannerView.class, "mResultHandler");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first search of the dialog's view tree. It returns the first CalendarView found, or
	 * null when there is none.
	 */
	static CalendarView findCalendar(View view) {
		if (view instanceof CalendarView) return (CalendarView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CalendarView found = findCalendar(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void contactPickerAsksConsentTellsARefusalAndFillsThePickedNumber() throws Exception {
		// Registering the provider under ContactsContract.AUTHORITY sends the screen's contact
		// lookups to the Contacts class below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Grid position 2 is Token PLN, whose customer id field has the contact pick icon.
		OrderActivity pln = order(HomeJobsTest.home(this, runner), 2); // Token PLN: customer id from a contact
		EditText meter = pln.findViewById(R.id.customerID);

		// first use: the consent with the server's message; the system then asks and the user refuses
		tapEndIcon(meter);
		AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the start of the message is checked, because the rest comes from the server.
		assertTrue(((TextView) consent.findViewById(android.R.id.message)).getText().toString().startsWith("HPulsa meminta izin membaca kontak"));
		click(consent, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(pln).getLastRequestedPermission().requestedPermissions[0]);
		pln.onRequestPermissionsResult(1, new String[0], new int[0]); // an interrupted request: no answer, nothing happens
		pln.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Izin membaca kontak ditolak. Anda dapat mengizinkannya di pengaturan aplikasi.", toast());

		// next time the refusal is told; asking again and granting opens the contact list
		tapEndIcon(meter);
		AlertDialog rejected = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Izin membaca kontak ditolak. Anda dapat mengizinkannya di pengaturan aplikasi.",
				((TextView) rejected.findViewById(android.R.id.message)).getText().toString());
		click(rejected, DialogInterface.BUTTON_POSITIVE);
		// The permission is granted before the next dialog's positive button, so the screen's
		// check passes and it starts the contact pick instead of asking the system again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult pick = shadowOf(pln).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());

		// the picked contact's number comes back normalised
		shadowOf(pln).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
		// "+62 813-9876-5432" arrives as 081398765432: spaces and dashes are dropped and the
		// leading 62 becomes 0.
		assertEquals("081398765432", meter.getText().toString());
	}

	/** Stand-in for the phone's contacts: one phone number, row 7. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes the projection the screen asks for, but its one row holds a single
			// value, so it fits only a one-column query.
			MatrixCursor cursor = new MatrixCursor(projection);
			// The row id must come as the first selection argument; any other id gives an empty
			// cursor.
			if ("7".equals(args[0])) cursor.addRow(new Object[]{"+62 813-9876-5432"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded, so Robolectric can use it.
			return true;
		}

		/**
		 * The picker only queries, so the remaining methods report no type and no rows changed.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
