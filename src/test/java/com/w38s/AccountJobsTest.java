/*
 * Drives the account screens from end to end against the local server: the account overview with
 * its tabs, menu and recreation, editing the profile, and the edit form's error paths. The static
 * helpers read dialog and toast text, view text, adapter items and toolbar items. They also send
 * form POSTs straight to the server, so a test can compare what the screen shows with what the
 * server holds. Each test signs in first, then reaches the account screen through the home
 * screen's bottom navigation with openAccount.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.app.network.AppDatabaseHelper;
import com.w38s.model.AppSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import local.start.AppRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends JobTestSupport {

	/** The message of the latest dialog when it shows (ErrorDialog and the app's text dialogs). */
	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null both when no dialog has been shown and when the latest one is closed. Callers
		// poll it until it turns non-null.
		if (dialog == null || !dialog.isShowing()) return null;
		// A showing dialog without an R.id.message view also yields null.
		TextView message = dialog.findViewById(R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** A form POST to the server's /api/v2/<path>, as the app sends them; its JSON reply. */
	public static JSONObject post(AppRunner runner, String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// Steps through the pairs two at a time, and i + 1 < length drops an odd trailing key.
		// Each part is URL-encoded, so ("a", "b c") becomes "a=b+c".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(runner.server.getBaseUrl() + "/api/v2/" + path).openConnection();
		// Turning on output makes HttpURLConnection send the request as a POST with the form as
		// its body.
		http.setDoOutput(true);
		http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		// getInputStream throws IOException when the server answers 400 or above, so a refused
		// call fails the test instead of returning JSON.
		try (InputStream in = http.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The "get" section that budi's app would receive for these requests. */
	public static JSONObject budiGet(AppRunner runner, String section, String... requests) throws Exception {
		// Four slots hold the credentials and the requests follow. For example, ("requests[0]",
		// "account") gives six entries, that is three form pairs.
		String[] pairs = new String[requests.length + 4];
		pairs[0] = "auth_username";
		pairs[1] = "budi";
		pairs[2] = "auth_token";
		pairs[3] = "budi-token-0001";
		System.arraycopy(requests, 0, pairs, 4, requests.length);
		// getJSONObject throws JSONException when the reply lacks the section, which fails the
		// calling test.
		return post(runner, "get", pairs).getJSONObject(section);
	}

	/** A favourite voucher (pulsa, provider 1), as the order screen saves one. */
	public static void addFavorite(Context context, int voucherId) {
		// Only the product, provider and voucher are set, so the other columns take their schema
		// defaults. db.insert returns -1 on failure instead of throwing.
		ContentValues favorite = new ContentValues();
		favorite.put("product_id", "pulsa");
		favorite.put("provider_id", 1);
		favorite.put("voucher_id", voucherId);
		try (SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase()) {
			db.insert("favorites", null, favorite);
		}
	}

	public static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Gives null only when no toast was shown. Otherwise the toast's view must contain
		// R.id.toast_text.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static List<String> items(ListAdapter adapter) {
		List<String> out = new ArrayList<>();
		// The null check sits in the loop condition, so a missing adapter gives an empty list.
		// Each item goes through String.valueOf, so a null item becomes "null".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
		return out;
	}

	/** The toolbar's options item with this title, as the user sees it. */
	public static MenuItem optionsItem(Activity activity, String title) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Matches the whole shown title exactly. If nothing matches, the AssertionError below
			// names the title that was missing.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
		}
		throw new AssertionError("no options item " + title);
	}

	private AccountActivity openAccount() throws Exception {
		// The balance text "Rp 250.000" is the sign that the server's reply has reached the
		// screen. The cast below fails if that does not happen within 10 seconds.
		HomeActivity home = startAppUntil(HomeActivity.class);
		((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).getMenu().performIdentifierAction(R.id.navb_akun, 0);
		runner.runUntil(() -> runner.current instanceof AccountActivity
				&& runner.texts().contains("Rp 250.000"), 10000);
		return (AccountActivity) runner.current;
	}

	@Test
	public void accountOverview() throws Exception {
		signIn("budi", "budi-token-0001");
		// One saved favourite makes the menu's favourites count read "1".
		addFavorite(RuntimeEnvironment.getApplication(), 3);
		// The transaction and unread counts come from the server, so the check follows whatever
		// the server holds instead of fixed numbers.
		String trx = budiGet(runner, "account_details", "requests[0]", "account_details").getJSONObject("results").getString("total_trx");
		String unread = budiGet(runner, "unread_notification_count", "requests[0]", "unread_notification_count").getString("result");
		AccountActivity account = openAccount();
		assertEquals("Budi Santoso", text(account, R.id.header));
		assertEquals("081234567890", text(account, R.id.header2));
		// menu tab: successful transactions, balance and unread count from the server, favourites and addresses from SQLite
		assertTrue(runner.texts().containsAll(List.of("Transaksi", trx, "Saldo", "Rp 250.000", "Notifikasi", unread, "Favorit", "1",
				"Alamat Pengiriman", "0", "Upgrade Reseller", "Pengaturan")));
		// profile tab
		((TabLayout) account.findViewById(R.id.tabs)).getTabAt(1).select();
		// Gives the pager 300 ms to settle on the selected tab before its fields are read.
		runner.run(300);
		assertEquals(1, ((ViewPager) account.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("budi", text(account, R.id.username));
		assertEquals("budi@example.com", text(account, R.id.email));
		assertEquals("Jl. Melati No. 5, Jakarta Selatan, DKI Jakarta 12110 - Indonesia", text(account, R.id.alamat));
		assertEquals("Terverifikasi", text(account, R.id.statusAkun));
		assertEquals("01 Jun 2023 10:00", text(account, R.id.tanggalMendaftar));
		// a menu item opens its screen
		((NavigationView) account.findViewById(R.id.menu)).getMenu().performIdentifierAction(R.id.notification, 0);
		runner.runUntil(() -> runner.current instanceof NotificationsActivity, 10000);
		assertTrue(runner.current instanceof NotificationsActivity);
		// the screen made again (a rotation): the pages that the system brings back are filled
		AccountActivity again = recreated(AccountActivity.class);
		// The recreated screen fills its pages again from the server, so this waits for the
		// balance once more.
		runner.runUntil(() -> runner.texts().contains("Rp 250.000"), 10000);
		assertTrue(runner.texts().containsAll(List.of("Budi Santoso", "Saldo", "Rp 250.000")));
		assertEquals("budi@example.com", text(again, R.id.email));
	}

	@Test
	public void editProfile() throws Exception {
		signIn("budi", "budi-token-0001");
		AccountActivity account = openAccount();
		account.onOptionsItemSelected(optionsItem(account, "Ubah Profil"));
		// runUntil returns the current activity, which is cast once the editor is in front.
		EditProfileActivity edit = (EditProfileActivity) runner.runUntil(() -> runner.current instanceof EditProfileActivity, 10000);
		// the stored address is read back into its fields
		assertEquals("Budi Santoso", text(edit, R.id.namaLengkap));
		assertEquals("Jl. Melati No. 5", text(edit, R.id.alamat));
		assertEquals("Jakarta Selatan", text(edit, R.id.kota));
		assertEquals("DKI Jakarta", text(edit, R.id.provinsi));
		// Compared after trimming, so spaces around the postal code in the field do not fail the
		// check.
		assertEquals("12110", text(edit, R.id.kodePos).trim());
		assertEquals("Indonesia", text(edit, R.id.negara));
		AutoCompleteTextView province = edit.findViewById(R.id.provinsi), city = edit.findViewById(R.id.kota);
		assertEquals(List.of("DKI Jakarta", "Jawa Barat", "Jawa Tengah", "Jawa Timur"), items(province.getAdapter()));
		// The city list holds only the cities of the stored province, before any change.
		assertEquals(List.of("Jakarta Selatan", "Jakarta Pusat", "Jakarta Barat"), items(city.getAdapter()));
		// another province: its cities are suggested
		province.setText("Jawa Barat");
		// Changing the province loads its cities asynchronously, so this waits for one of them
		// before comparing the whole list.
		runner.runUntil(() -> items(city.getAdapter()).contains("Kota Bandung"), 10000);
		assertEquals(List.of("Kota Bandung", "Kota Bekasi", "Kota Depok"), items(city.getAdapter()));
		city.setText("Kota Depok");
		((TextView) edit.findViewById(R.id.kodePos)).setText("16411");
		((TextView) edit.findViewById(R.id.alamat)).setText("Jl. Margonda 7");
		((TextView) edit.findViewById(R.id.nomorHP)).setText(" 081298765432 ");
		edit.onOptionsItemSelected(optionsItem(edit, "Simpan"));
		runner.runUntil(() -> runner.current instanceof AccountActivity && runner.texts().contains("Rp 250.000"), 10000);
		assertEquals("Profil berhasil diperbarui", toastText());
		assertTrue(runner.texts().contains("Jl. Margonda 7, Kota Depok, Jawa Barat 16411 - Indonesia"));
		// The phone was typed with spaces around it, and the server holds it trimmed.
		assertEquals("081298765432", budiGet(runner, "account", "requests[0]", "account").getJSONObject("results").getString("phone"));
		// an address kept without its postal code: the fields past the city stay empty
		post(runner, "update-profile", "auth_username", "budi", "auth_token", "budi-token-0001", "nama", "Budi Santoso",
				"jenis_kelamin", "male", "alamat", "Jl. Melati No. 5, Kupang, NTT - Indonesia", "nomor_hp", "081298765432");
		AccountActivity reopened = openAccount();
		reopened.onOptionsItemSelected(optionsItem(reopened, "Ubah Profil"));
		// Waits for a new editor instance, not the one opened earlier, so its fields come from the
		// new address.
		runner.runUntil(() -> runner.current instanceof EditProfileActivity && runner.current != edit, 10000);
		assertEquals("Kupang", text(runner.current, R.id.kota));
		assertEquals("", text(runner.current, R.id.provinsi));
		assertEquals("", text(runner.current, R.id.kodePos));
	}

	private static String error(Activity activity, int field) {
		// The error is read from the field's grandparent, cast to TextInputLayout. A field nested
		// differently throws ClassCastException here.
		CharSequence error = ((TextInputLayout) activity.findViewById(field).getParent().getParent()).getError();
		return error == null ? null : error.toString();
	}

	/** Mistakes in the form show their messages and send nothing; outside Indonesia nothing is
	 * suggested; a refused save shows the server's message. */
	@Test
	public void editProfileMistakes() throws Exception {
		signIn("budi", "budi-token-0001");
		AccountActivity account = openAccount();
		account.onOptionsItemSelected(optionsItem(account, "Ubah Profil"));
		EditProfileActivity edit = (EditProfileActivity) runner.runUntil(() -> runner.current instanceof EditProfileActivity, 10000);
		((TextView) edit.findViewById(R.id.namaLengkap)).setText("Bu");
		((TextView) edit.findViewById(R.id.jenisKelamin)).setText("Pria");
		((TextView) edit.findViewById(R.id.kodePos)).setText("1211");
		edit.onOptionsItemSelected(optionsItem(edit, "Simpan"));
		// "Bu" is 2 characters, below the minimum of 3. "1211" has 4 digits where 5 are needed.
		assertEquals("Nama lengkap harus 3 sampai 32 karakter", error(edit, R.id.namaLengkap));
		assertEquals("Pilih jenis kelamin", error(edit, R.id.jenisKelamin));
		assertEquals("Kode pos harus 5 angka", error(edit, R.id.kodePos));
		// The address field is left untouched and shows no error, so only the changed fields are
		// flagged.
		assertEquals(null, error(edit, R.id.alamat));
		runner.run(300);
		// After 300 ms the editor is still in front, which shows the refused form started nothing.
		assertEquals(edit, runner.current);
		AutoCompleteTextView province = edit.findViewById(R.id.provinsi), city = edit.findViewById(R.id.kota);
		((TextView) edit.findViewById(R.id.negara)).setText("Malaysia");
		// A country other than Indonesia removes the province suggestions and clears the province
		// text.
		runner.runUntil(() -> province.getAdapter() == null, 10000);
		assertEquals("", province.getText().toString());
		province.setText("Selangor");
		// Typing a province clears the city, and with no country list there is no city adapter
		// either.
		runner.runUntil(() -> city.getText().length() == 0, 10000);
		assertEquals(null, city.getAdapter());
		// the session ended meanwhile: the server refuses and says why
		AppSettings.getInstance(edit).setToken("expired-token");
		((TextView) edit.findViewById(R.id.namaLengkap)).setText("Budi S");
		((TextView) edit.findViewById(R.id.jenisKelamin)).setText("Laki-laki");
		((TextView) edit.findViewById(R.id.kodePos)).setText("43000");
		city.setText("Kajang");
		edit.onOptionsItemSelected(optionsItem(edit, "Simpan"));
		// With the token replaced, the save reaches the server and is refused, and its message
		// shows in a dialog.
		runner.runUntil(() -> dialogMessage() != null, 10000);
		assertEquals("Sesi Anda telah berakhir, silakan login kembali", dialogMessage());
		// The stored address is unchanged, so the refused save altered nothing on the server.
		assertEquals("Jl. Melati No. 5, Jakarta Selatan, DKI Jakarta 12110 - Indonesia",
				budiGet(runner, "account_details", "requests[0]", "account_details").getJSONObject("results").getString("address"));
	}
}
