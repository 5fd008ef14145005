/*
 * Tests the start screen, login (with and without a one-time code), logout, registration and the
 * forgotten password, all driven from the app's start with a runner and a local server. The static
 * helpers are also used by SecurityJobsTest. until polls the runner and then asserts, so a failure
 * names the current screen. click checks that the view is shown and enabled and then runs posted
 * work. back resumes an earlier activity by hand. post sends form requests straight to the server
 * so the tests can check what it holds. The tests read results from the singleton settings, from
 * toasts, dialogs and field errors, and from server replies.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.model.AppSettings;

import in.arjsna.passcodeview.PassCodeView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import local.start.AppRunner;

/** J1 start, J2 log in, J3 log out, J4 register, J5 forgot password; with helpers that SecurityJobsTest shares. */
public class StartAndAccountJobsTest extends JobTestSupport {

	// Helpers -------------------------------------------------------------------------------

	static AppSettings settings() {
		// The app's settings singleton for the test application, where the token, username, cached
		// products and app PIN are kept.
		return AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the app until the condition holds, failing when it does not within 15 s. */
	static void until(AppRunner runner, BooleanSupplier done) throws Exception {
		// runUntil can return without the condition holding, so it is checked again; the message
		// names the screen the runner stopped on.
		runner.runUntil(done, 15000);
		assertTrue("condition not reached on " + runner.current, done.getAsBoolean());
	}

	static <T> T until(AppRunner runner, Class<T> screen) throws Exception {
		// A screen that is finishing does not count, so a screen on its way out is never returned.
		until(runner, () -> screen.isInstance(runner.current) && !runner.current.isFinishing());
		return screen.cast(runner.current);
	}

	static void click(AppRunner runner, View view) throws Exception {
		// performClick works on hidden or disabled views too, so this check makes a test fail
		// where a user could not tap.
		assertTrue(view.isShown() && view.isEnabled());
		view.performClick();
		// Runs the work the click posted, such as a screen start or a request.
		runner.run(0);
	}

	/** A tap on a menu item of a NavigationView or BottomNavigationView. */
	static void tap(AppRunner runner, Menu menu, MenuItem item) throws Exception {
		((MenuBuilder) menu).performItemAction(item, 0);
		// Runs the work the menu item posted.
		runner.run(0);
	}

	static MenuItem titled(Menu menu, int title) {
		for (int i = 0; i < menu.size(); i++) {
			// Compares each title with the resource string and returns the first item that
			// matches.
			if (menu.getItem(i).getTitle().toString().equals(str(title))) return menu.getItem(i);
		}
		throw new AssertionError("no menu item " + str(title));
	}

	static void type(PassCodeView view, String digits) {
		for (char c : digits.toCharArray()) {
			// Key codes for 0 to 9 are consecutive, so the digit's offset from '0' gives its code;
			// for example '7' gives KEYCODE_7.
			int code = KeyEvent.KEYCODE_0 + c - '0';
			view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
	}

	static boolean showsError(PassCodeView view) throws Exception {
		// PassCodeView keeps its error mark in a private field, read here by reflection.
		Field error = PassCodeView.class.getDeclaredField("error");
		error.setAccessible(true);
		return error.getBoolean(view);
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Runs until a dialog with a message shows (ErrorDialog, or with a code field the OTP dialog). */
	static Dialog messageDialog(AppRunner runner, boolean withCode) throws Exception {
		// The latest dialog must be showing and have a message view; it must also have a code
		// field exactly when withCode is true, which tells the OTP dialog from the error dialog.
		until(runner, () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.message) != null
				&& (dialog().findViewById(R.id.code) != null) == withCode);
		return dialog();
	}

	/** The message of the dialog that shows (ErrorDialog, the OTP dialog). */
	static String dialogMessage() {
		Dialog d = dialog();
		assertTrue(d.isShowing());
		return ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	static void clickDialog(AppRunner runner, int which) throws Exception {
		click(runner, ((AlertDialog) dialog()).getButton(which));
	}

	static String error(TextInputEditText input) {
		// The edit text's grandparent is its TextInputLayout, which holds the error; null means no
		// error is set.
		CharSequence error = ((TextInputLayout) input.getParent().getParent()).getError();
		return error == null ? null : error.toString();
	}

	/** The previous screen shows again after the current one finished (the system's back stack). */
	static void back(AppRunner runner, Activity previous) throws Exception {
		// Only valid after the current screen has finished; the earlier one then gets restart,
		// start and resume in that order and becomes current.
		assertTrue(runner.current.isFinishing());
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnRestart(previous);
		instrumentation.callActivityOnStart(previous);
		instrumentation.callActivityOnResume(previous);
		runner.current = previous;
		runner.run(0);
	}

	/** A POST to the server as the app sends it, to see what the server holds. */
	static JSONObject post(AppRunner runner, String path, String form) throws Exception {
		// Requests go to /api/v2/ under the server's base URL; setDoOutput makes this a POST and
		// the form is sent as given, with its values not encoded here.
		HttpURLConnection c = (HttpURLConnection) new URL(runner.server.getBaseUrl() + "/api/v2/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error status, so only successful replies are parsed as
		// JSON.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static String tokenOf(AppRunner runner, String username, String password) throws Exception {
		// The token comes from a login reply's results object.
		return post(runner, "login", "username=" + username + "&password=" + password).getJSONObject("results").getString("token");
	}

	/** From Home, the Account tab, until the account has loaded. */
	static AccountActivity openAccount(AppRunner runner) throws Exception {
		BottomNavigationView nav = runner.current.findViewById(R.id.navigation_bottom);
		tap(runner, nav.getMenu(), nav.getMenu().findItem(R.id.navb_akun));
		AccountActivity account = until(runner, AccountActivity.class);
		// Account's data arrives after the screen opens; the account field being set means it has
		// loaded.
		until(runner, () -> account.account != null);
		return account;
	}

	static Menu accountMenu(AccountActivity account) {
		return ((NavigationView) account.menuFragment.getView().findViewById(R.id.menu)).getMenu();
	}

	static void logIn(AppRunner runner, String username, String password) throws Exception {
		// Waits for the login screen first, so it also works straight after a logout or a
		// registration.
		LoginActivity login = until(runner, LoginActivity.class);
		login.usernameInput.setText(username);
		login.passwordInput.setText(password);
		click(runner, login.findViewById(R.id.button));
	}

	// Jobs ----------------------------------------------------------------------------------

	@Test
	public void startOpensLoginWithoutAccountAndHomeWithOne() throws Exception {
		// With no session the start goes to login; after signIn a second start reaches Home and
		// stores the main page and products.
		startAppUntil(LoginActivity.class);
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		assertTrue(settings().getPreferences().getString("main_page", "").contains("banner"));
		assertFalse(settings().getProducts().isEmpty());
		// a product looked up once is gone when the next product list no longer has it
		String id = settings().getProducts().get(0).getId();
		assertEquals(id, settings().getProduct(id).getId());
		settings().saveProducts(new JSONArray());
		assertEquals(null, settings().getProduct(id));
		// A figure from the Home data shows once the screen has loaded it.
		until(runner, () -> runner.texts().contains("Rp 250.000"));
	}

	@Test
	public void startWithAppPinAsksForIt() throws Exception {
		signIn("budi", "budi-token-0001");
		// With an app PIN set, the start screen shows the PIN layout before Home.
		settings().setPinApp("1234");
		StartupActivity startup = startAppUntil(StartupActivity.class);
		until(runner, () -> startup.pinLayout.getVisibility() == View.VISIBLE);
		// A wrong four-digit PIN leaves the start screen open with no error mark after 300 ms; two
		// more digits then set the mark and empty the field.
		type(startup.passCodeView, "1235");
		runner.run(300);
		assertTrue(runner.current == startup && !showsError(startup.passCodeView));
		type(startup.passCodeView, "99");
		assertTrue(showsError(startup.passCodeView));
		assertEquals("", startup.passCodeView.getPassCodeText());
		type(startup.passCodeView, "1234");
		until(runner, HomeActivity.class);

		StartupActivity again = startAppUntil(StartupActivity.class);
		// On the second start, the forgotten-PIN link, once confirmed, sends the user to login;
		// after logging in the stored app PIN is an empty string.
		click(runner, again.findViewById(R.id.forgot_pin));
		clickDialog(runner, AlertDialog.BUTTON_POSITIVE);
		logIn(runner, "budi", "rahasia1");
		until(runner, HomeActivity.class);
		assertEquals("", settings().getPreferences().getString("pin_app", null));
	}

	@Test
	public void startWithExpiredSessionOffersRelogin() throws Exception {
		// A token the server does not accept makes the start show the expired-session dialog,
		// whose button leads to login.
		signIn("budi", "old-token");
		startAppUntil(StartupActivity.class);
		Dialog d = messageDialog(runner, false);
		assertEquals("Sesi Anda telah berakhir, silakan login kembali", dialogMessage());
		click(runner, d.findViewById(R.id.button));
		until(runner, LoginActivity.class);
	}

	@Test
	public void logInWithOneTimeCode() throws Exception {
		startAppUntil(LoginActivity.class);
		// This account logs in with a one-time code: the code dialog opens, and the code the
		// server sent for the account completes the login.
		logIn(runner, "siti", "rahasia2");
		messageDialog(runner, true);
		assertTrue(dialogMessage().startsWith("Kode OTP telah dikirim melalui SMS"));
		((TextView) dialog().findViewById(R.id.code)).setText(runner.server.lastCode("siti"));
		clickDialog(runner, AlertDialog.BUTTON_POSITIVE);
		until(runner, HomeActivity.class);
		assertEquals("siti", settings().getUsername());
		until(runner, () -> runner.texts().contains("Rp 50.000"));
	}

	@Test
	public void logInRefusesEmptyFieldsWrongPasswordAndWrongCode() throws Exception {
		LoginActivity login = startAppUntil(LoginActivity.class);
		// Both fields empty: each shows its own error and no request is sent.
		click(runner, login.findViewById(R.id.button));
		assertEquals(str(R.string.error_username_empty), error(login.usernameInput));
		assertEquals(str(R.string.error_password_empty), error(login.passwordInput));
		logIn(runner, "budi", "salah123");
		messageDialog(runner, false);
		assertEquals("Username atau password salah", dialogMessage());
		dialog().dismiss();
		logIn(runner, "siti", "rahasia2");
		Dialog otp = messageDialog(runner, true);
		clickDialog(runner, AlertDialog.BUTTON_POSITIVE);
		assertEquals(str(R.string.error_otp_empty), error(otp.findViewById(R.id.code)));
		((TextView) otp.findViewById(R.id.code)).setText("00000".equals(runner.server.lastCode("siti")) ? "11111" : "00000");
		clickDialog(runner, AlertDialog.BUTTON_POSITIVE);
		// A wrong code brings up a new code dialog in place of the old one, carrying the error
		// message.
		until(runner, () -> dialog() != otp);
		messageDialog(runner, true);
		assertEquals("Kode OTP salah", dialogMessage());
		// Still on the login screen with no token stored.
		assertTrue(runner.current == login && settings().getToken().isEmpty());
	}

	@Test
	public void logOutFromAccountMenu() throws Exception {
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		AccountActivity account = openAccount(runner);
		Menu menu = accountMenu(account);
		tap(runner, menu, titled(menu, R.string.exit));
		clickDialog(runner, AlertDialog.BUTTON_POSITIVE);
		until(runner, LoginActivity.class);
		assertTrue(settings().getToken().isEmpty());
		// Besides clearing the local token, logout made the server refuse the old token.
		assertFalse(post(runner, "get", "auth_username=budi&auth_token=budi-token-0001").getBoolean("success"));
	}

	@Test
	public void registerThenLogIn() throws Exception {
		LoginActivity login = startAppUntil(LoginActivity.class);
		click(runner, login.findViewById(R.id.register));
		RegisterActivity register = until(runner, RegisterActivity.class);
		Dialog terms = dialog();
		// The terms page finishes loading (Robolectric's WebView loads nothing by itself).
		until(runner, () -> shadowOf(register.tosWebView).getWebViewClient() != null);
		shadowOf(register.tosWebView).getWebViewClient().onPageFinished(register.tosWebView, "about:blank");
		assertTrue(terms.findViewById(R.id.agree).isEnabled());
		click(runner, terms.findViewById(R.id.agree));
		assertFalse(terms.isShowing());
		register.usernameInput.setText("rina");
		register.emailInput.setText("rina@example.com");
		// Stored as 081311112222, as checked at the end: the +62 prefix became a leading 0, and
		// spaces and dashes were dropped.
		register.phoneInput.setText("+62 813-1111-2222");
		register.passwordInput.setText("abc");
		click(runner, register.registerButton);
		assertEquals(str(R.string.password_length_helper), error(register.passwordInput));
		register.passwordInput.setText("rahasia9");
		// A taken username is refused by the server in a message dialog, after the password error
		// has cleared.
		register.usernameInput.setText("budi");
		click(runner, register.registerButton);
		messageDialog(runner, false);
		assertEquals(null, error(register.passwordInput));
		assertEquals("Username sudah terdaftar", dialogMessage());
		dialog().dismiss();
		register.usernameInput.setText("rina");
		click(runner, register.registerButton);
		// A successful registration returns to login with the new username filled in, and a tap on
		// the button logs in straight away.
		LoginActivity next = until(runner, LoginActivity.class);
		assertEquals(str(R.string.registration_successfull), toast());
		assertEquals("rina", next.usernameInput.getText().toString());
		click(runner, next.findViewById(R.id.button));
		until(runner, HomeActivity.class);
		assertEquals("rina", settings().getUsername());
		assertEquals("081311112222", post(runner, "get", "auth_username=rina&auth_token=" + settings().getToken()
				+ "&requests[0]=account").getJSONObject("account").getJSONObject("results").getString("phone"));
	}

	@Test
	public void registerWhenTheTermsCannotBeFetched() throws Exception {
		LoginActivity login = startAppUntil(LoginActivity.class);
		// Port 1 on localhost is unreachable, so the terms request fails and the screen falls back
		// to loading base_url plus "/tos" in the WebView.
		PreferenceManager.getDefaultSharedPreferences(login).edit().putString("base_url", "http://127.0.0.1:1").commit();
		click(runner, login.findViewById(R.id.register));
		RegisterActivity register = until(runner, RegisterActivity.class);
		Dialog terms = dialog();
		// the hosted terms page is shown instead; agree enables once it has loaded
		until(runner, () -> terms.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		assertEquals("http://127.0.0.1:1/tos", shadowOf(register.tosWebView).getLastLoadedUrl());
		// The finished-page call that Robolectric's WebView never makes on its own is made here,
		// so agree becomes usable.
		shadowOf(register.tosWebView).getWebViewClient().onPageFinished(register.tosWebView, "http://127.0.0.1:1/tos");
		click(runner, terms.findViewById(R.id.agree));
		assertFalse(terms.isShowing());
	}

	@Test
	public void forgotPasswordThenLogIn() throws Exception {
		LoginActivity login = startAppUntil(LoginActivity.class);
		click(runner, login.findViewById(R.id.forgotPassword));
		PasswordActivity forgot = until(runner, PasswordActivity.class);
		TextInputEditText user = forgot.findViewById(R.id.username);
		// Too short an entry is refused in the field; an unknown account is refused by the server
		// in a dialog.
		user.setText("and");
		click(runner, forgot.findViewById(R.id.button));
		assertEquals(str(R.string.error_usermail_length), error(user));
		user.setText("nobody");
		click(runner, forgot.findViewById(R.id.button));
		messageDialog(runner, false);
		assertEquals(null, error(user));
		assertEquals("Akun tidak ditemukan", dialogMessage());
		dialog().dismiss();
		// An e-mail address is accepted in place of the username; the new password is the last
		// code the server holds for the account.
		user.setText("andi@example.com");
		click(runner, forgot.findViewById(R.id.button));
		until(runner, LoginActivity.class);
		assertTrue(toast().startsWith("Password baru telah dikirim"));
		logIn(runner, "andi", runner.server.lastCode("andi"));
		until(runner, HomeActivity.class);
	}
}
