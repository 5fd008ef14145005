package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.navigation.NavigationView;
import com.hpulsa.android.R;
import com.w38s.settings.PrintReceiptActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/** J17 share a receipt as an image, J18 print it over Bluetooth, J34 print settings. */
public class PrintShareJobsTest extends TransactionJobSteps {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareReceiptAsImage() throws Exception {
		signIn("budi", "budi-token-0001");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// MediaStore's provider hands out a file stream for the new picture.
		File png = File.createTempFile("receipt", ".png");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(
				Uri.parse("content://media/external/images/media/1"), () -> {
					try {
						return new FileOutputStream(png);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
		TransactionDetailsActivity details = openFromList();
		menuItem(details, details.getString(R.string.share));
		AlertDialog form = (AlertDialog) dialog();
		((TextView) form.findViewById(R.id.header)).setText("KONTER BUDI");
		((TextView) form.findViewById(R.id.price)).setText("Rp 12.000");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> runner.current instanceof ShareActivity && runner.current.isFinishing());
		Activity share = runner.current;
		assertEquals("KONTER BUDI", ((TextView) share.findViewById(R.id.header)).getText().toString());
		assertTrue(texts(share.findViewById(R.id.body)).contains("Rp 12.000"));
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		Intent result = shadowOf(share).getResultIntent();
		assertEquals("content://media/external/images/media/1", result.getStringExtra("image_uri"));
		byte[] bytes = Files.readAllBytes(png.toPath());
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertTrue(image.getWidth() > 100 && image.getHeight() > 100);

		shadowOf(details).receiveResult(share.getIntent(), Activity.RESULT_OK, result);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("content://media/external/images/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("KONTER BUDI", prefs().getString("print_header", ""));

		// a media store that takes no more pictures: the share screen closes with no image
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		runner.current = details;
		menuItem(details, details.getString(R.string.share));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> runner.current != share && runner.current instanceof ShareActivity && runner.current.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(runner.current).getResultCode());
	}

	@Test
	public void printReceiptOverBluetooth() throws Exception {
		signIn("budi", "budi-token-0001");
		// Robolectric's Bluetooth shadows check API 31's permissions (the app, targeting 30, has the old ones).
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("Printer 58");
		shadowOf(adapter).setBondedDevices(Set.of(printer));
		// The socket that the printer answers with (Robolectric's own one knows no remote device).
		Method create = ShadowBluetoothSocket.class.getDeclaredMethod("create", BluetoothDevice.class);
		create.setAccessible(true);
		Field socket = ShadowBluetoothDevice.class.getDeclaredField("bluetoothSocket");
		socket.setAccessible(true);
		socket.set(null, create.invoke(null, printer));
		TransactionDetailsActivity details = openFromList();
		menuItem(details, details.getString(R.string.print));
		AlertDialog form = (AlertDialog) dialog();
		assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		BalanceJobsTest.pick(form.findViewById(R.id.devices), "Printer 58");
		until(() -> details.printSocket != null && form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((TextView) form.findViewById(R.id.header)).setText("KONTER BUDI");
		((TextView) form.findViewById(R.id.footer)).setText("Terima kasih");
		((TextView) form.findViewById(R.id.price)).setText("Rp 12.000");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The bytes that reach the printer's socket are the receipt.
		InputStream printed = shadowOf(details.printSocket).getOutputStreamSink();
		StringBuilder receipt = new StringBuilder();
		until(() -> {
			try {
				byte[] bytes = new byte[printed.available()];
				printed.read(bytes);
				receipt.append(new String(bytes, StandardCharsets.ISO_8859_1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return receipt.toString().contains("-----");
		});
		String text = receipt.toString();
		assertTrue(text, text.startsWith("\n\u001b@\u001bE\u0001KONTER BUDI\n"));
		assertTrue(text, text.contains("PRODUK       : Tri 10.000"));
		assertTrue(text, text.contains("HARGA        : Rp 12.000"));
		assertTrue(text, text.contains("Terima kasih"));
		assertEquals("00:11:22:33:44:55", prefs().getString("print_device", ""));
		// the price edited for the print is the one to share
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		menuItem(details, details.getString(R.string.share));
		assertEquals("Rp 12.000", ((TextView) dialog().findViewById(R.id.price)).getText().toString());
		// a connect after the connector let its adapter go (as the screen closing does) fails, with no crash
		details.printer.closeSocket();
		details.printer.stopDiscovery();
		details.printer.connect(printer);
		until(() -> details.progressBar.getVisibility() == View.GONE);
	}

	@Test
	public void bluetoothOffThenPrinterFoundByScan() throws Exception {
		signIn("budi", "budi-token-0001");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		TransactionDetailsActivity details = openFromList();
		menuItem(details, details.getString(R.string.print));
		ShadowActivity.IntentForResult enable = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(details).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		until(() -> details.getString(R.string.bluetooth_disabled).equals(toast()));

		shadowOf(adapter).setEnabled(true);
		shadowOf(details).receiveResult(enable.intent, Activity.RESULT_OK, null);
		AlertDialog form = (AlertDialog) dialog();
		AutoCompleteTextView devices = form.findViewById(R.id.devices);
		assertFalse(((View) devices.getParent().getParent()).isEnabled());
		adapter.startDiscovery(); // another app's scan, which the button cancels before its own
		form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("Printer 58");
		details.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); // the cancelled scan's end
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		details.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		details.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		until(() -> devices.getAdapter().getCount() == 1 && !form.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
		assertEquals("Printer 58", devices.getAdapter().getItem(0));
		assertTrue(((View) devices.getParent().getParent()).isEnabled());
		details.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		until(() -> form.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
	}

	@Test
	public void printSettings() throws Exception {
		signIn("budi", "budi-token-0001");
		HomeActivity home = home();
		home.findViewById(R.id.navb_akun).performClick();
		until(() -> runner.current instanceof AccountActivity && menuItem(runner.current, R.id.menu, "Pengaturan") != null);
		tapItem(runner.current, R.id.menu, "Pengaturan");
		until(() -> runner.current instanceof SettingsActivity);
		tapItem(runner.current, R.id.menu, runner.current.getString(R.string.print_receipt));
		until(() -> runner.current instanceof PrintReceiptActivity);
		PrintReceiptActivity settings = (PrintReceiptActivity) runner.current;
		assertEquals("58mm", ((TextView) settings.findViewById(R.id.paperSize)).getText().toString());
		((TextView) settings.findViewById(R.id.header)).setText("KONTER BUDI");
		((TextView) settings.findViewById(R.id.footer)).setText("Terima kasih");
		((MaterialCheckBox) settings.findViewById(R.id.checkbox)).setChecked(false);
		settings.findViewById(R.id.button).performClick();
		until(() -> settings.getString(R.string.change_saved).equals(toast()));
		assertTrue(settings.isFinishing());
		SharedPreferences prefs = prefs();
		assertEquals("KONTER BUDI", prefs.getString("print_header", ""));
		assertEquals("Terima kasih", prefs.getString("print_footer", ""));
		assertEquals("58mm", prefs.getString("print_size", ""));
		assertFalse(prefs.getBoolean("print_show_form", true));
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the options item with this title, as the toolbar does. */
	private void menuItem(TransactionDetailsActivity details, String title) throws Exception {
		until(() -> find(details.optionsMenu, title) != null);
		((MenuBuilder) details.optionsMenu).performItemAction(find(details.optionsMenu, title), 0);
	}

	private static MenuItem menuItem(Activity screen, int navigationView, String title) {
		NavigationView view = screen.findViewById(navigationView);
		return view == null ? null : find(view.getMenu(), title);
	}

	/** Taps the navigation item with this title, as NavigationView does. */
	private static void tapItem(Activity screen, int navigationView, String title) {
		Menu menu = ((NavigationView) screen.findViewById(navigationView)).getMenu();
		((MenuBuilder) menu).performItemAction(find(menu, title), 0);
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
		}
		return null;
	}
}
