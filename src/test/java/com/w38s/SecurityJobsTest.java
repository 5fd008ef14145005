/*
 * Walks the e-mail and phone verification, password change, forgotten password, transaction PIN,
 * app PIN and security settings flows from the app's start, reusing the static helpers of
 * StartAndAccountJobsTest. Each test signs in, starts at Home and opens a screen through the
 * Account tab or the Settings menu, then types into fields or the PassCodeView and taps buttons.
 * Results are checked in toasts and dialogs, and then on the server through direct POSTs or, for
 * the transaction PIN, by reading the server's account list by reflection. The settings activity
 * is kept in a field so that a test can return to it with back and open another item.
 */
package com.w38s;

import static com.w38s.StartAndAccountJobsTest.accountMenu;
import static com.w38s.StartAndAccountJobsTest.back;
import static com.w38s.StartAndAccountJobsTest.click;
import static com.w38s.StartAndAccountJobsTest.clickDialog;
import static com.w38s.StartAndAccountJobsTest.dialogMessage;
import static com.w38s.StartAndAccountJobsTest.error;
import static com.w38s.StartAndAccountJobsTest.logIn;
import static com.w38s.StartAndAccountJobsTest.messageDialog;
import static com.w38s.StartAndAccountJobsTest.openAccount;
import static com.w38s.StartAndAccountJobsTest.post;
import static com.w38s.StartAndAccountJobsTest.settings;
import static com.w38s.StartAndAccountJobsTest.str;
import static com.w38s.StartAndAccountJobsTest.tap;
import static com.w38s.StartAndAccountJobsTest.titled;
import static com.w38s.StartAndAccountJobsTest.toast;
import static com.w38s.StartAndAccountJobsTest.tokenOf;
import static com.w38s.StartAndAccountJobsTest.type;
import static com.w38s.StartAndAccountJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.SecurityActivity;

import in.arjsna.passcodeview.PassCodeView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** J6 and J7 verify e-mail and phone, J30 change password, J31 transaction PIN, J32 app PIN, J33 security settings. */
public class SecurityJobsTest extends JobTestSupport {

	/** andi (e-mail and phone not verified) from the start to Account, profile tab, account status. */
	private VerificationsActivity openVerifications() throws Exception {
		// The token comes from a real login on the server for this account, so the session the app
		// starts with is valid there.
		signIn("andi", tokenOf(runner, "andi", "rahasia3"));
		startAppUntil(HomeActivity.class);
		AccountActivity account = openAccount(runner);
		((TabLayout) account.findViewById(R.id.tabs)).getTabAt(1).select();
		// Lets the profile tab's fragment attach so that its view exists for the click below.
		runner.run(0);
		click(runner, account.profileFragment.getView().findViewById(R.id.statusAkunLayout));
		VerificationsActivity verifications = until(runner, VerificationsActivity.class);
		// The phone row showing "unverified" means the statuses have come back from the server.
		until(runner, () -> status(verifications, R.id.phoneRow).equals(str(R.string.verification_unverified)));
		return verifications;
	}

	private static String status(Activity verifications, int row) {
		// Each row holds its own view with the status id, so the lookup is scoped to the row.
		return ((TextView) verifications.findViewById(row).findViewById(R.id.status)).getText().toString();
	}

	/** Opens the row's screen, which asks the server for a code; a wrong code is refused, the right one verifies. */
	private void verify(VerificationsActivity verifications, int row, Class<? extends Activity> screen) throws Exception {
		click(runner, verifications.findViewById(row));
		Activity verification = until(runner, screen);
		// A disabled resend button and a code recorded on the server mean the code request has
		// gone out and been answered.
		until(runner, () -> !verification.findViewById(R.id.resend).isEnabled() && runner.server.lastCode("andi") != null);
		String code = runner.server.lastCode("andi");
		PassCodeView pass = verification.findViewById(R.id.pass_code_view);
		// Waits until the latest dialog has closed, so the typed digits reach the PassCodeView
		// rather than a dialog.
		until(runner, () -> !StartAndAccountJobsTest.dialog().isShowing());
		// A wrong code from the real one: the first four digits stay and the fifth goes up by one,
		// wrapping 9 to 0; for example 12349 becomes 12340.
		type(pass, code.substring(0, 4) + (char) ('0' + (code.charAt(4) - '0' + 1) % 10));
		// A refused code clears the field, which also marks that the server's answer has arrived.
		until(runner, () -> pass.getPassCodeText().isEmpty());
		assertEquals("Kode verifikasi salah", toast());
		assertTrue(runner.current == verification && !verification.isFinishing());
		type(pass, code);
		until(runner, verification::isFinishing);
		// The verification screen has finished, so the verifications screen is resumed and made
		// current, and the refresh on its return shows the new status.
		back(runner, verifications);
		until(runner, () -> status(verifications, row).equals(str(R.string.verification_verified)));
	}

	@Test
	public void verifyEmail() throws Exception {
		VerificationsActivity verifications = openVerifications();
		verify(verifications, R.id.emailRow, EmailVerificationActivity.class);
		assertEquals("Email berhasil diverifikasi", toast());
		// Verifying the e-mail leaves the phone still unverified.
		assertEquals(str(R.string.verification_unverified), status(verifications, R.id.phoneRow));
		// The server's own verification record is asked for with the app's current token, not only
		// what the screen shows.
		assertTrue(post(runner, "my_verification", "auth_username=andi&auth_token=" + settings().getToken())
				.getJSONObject("results").getJSONObject("verifications").getJSONObject("email").getBoolean("verified"));
	}

	@Test
	public void verifyPhone() throws Exception {
		VerificationsActivity verifications = openVerifications();
		verify(verifications, R.id.phoneRow, PhoneVerificationActivity.class);
		assertEquals("Nomor HP berhasil diverifikasi", toast());
		assertTrue(post(runner, "my_verification", "auth_username=andi&auth_token=" + settings().getToken())
				.getJSONObject("results").getJSONObject("verifications").getJSONObject("phone").getBoolean("verified"));
	}

	/** budi from the start to Account, Settings, and the settings item with the title. */
	private Activity openSetting(int title) throws Exception {
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		return openSettingFromAccount(openAccount(runner), title);
	}

	/**
	 * Set by openSettingFromAccount, so a test can return to the settings screen with back after
	 * the item's screen finishes.
	 */
	private SettingsActivity settingsScreen;

	private Activity openSettingFromAccount(AccountActivity account, int title) throws Exception {
		Menu menu = accountMenu(account);
		tap(runner, menu, titled(menu, R.string.settings));
		settingsScreen = until(runner, SettingsActivity.class);
		Menu items = ((NavigationView) settingsScreen.findViewById(R.id.menu)).getMenu();
		tap(runner, items, titled(items, title));
		// The settings screen stays open underneath; waiting for another current activity means
		// the item's screen has started.
		until(runner, () -> runner.current != settingsScreen);
		return runner.current;
	}

	@Test
	public void changePasswordThenLogInWithIt() throws Exception {
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		AccountActivity account = openAccount(runner);
		Activity screen = openSettingFromAccount(account, R.string.password);
		assertTrue(screen instanceof com.w38s.settings.PasswordActivity);
		TextInputEditText fresh = screen.findViewById(R.id.password1), confirm = screen.findViewById(R.id.password2),
				current = screen.findViewById(R.id.password3);
		// A too-short new password is refused in the field itself, before any request.
		fresh.setText("abc");
		current.setText("rahasia1");
		click(runner, screen.findViewById(R.id.button));
		assertEquals(str(R.string.password_length_helper), error(fresh));
		fresh.setText("rahasiaBaru");
		// A mismatched confirmation moves the error to the confirmation field and clears the one
		// on the new password.
		confirm.setText("rahasiaLain");
		click(runner, screen.findViewById(R.id.button));
		assertEquals(str(R.string.error_confirm_password), error(confirm));
		assertEquals(null, error(fresh));
		confirm.setText("rahasiaBaru");
		// A wrong current password passes the form checks and is refused by the server in a
		// message dialog.
		current.setText("rahasia0");
		click(runner, screen.findViewById(R.id.button));
		messageDialog(runner, false);
		assertEquals("Password saat ini salah", dialogMessage());
		StartAndAccountJobsTest.dialog().dismiss();
		current.setText("rahasia1");
		click(runner, screen.findViewById(R.id.button));
		// A valid form finishes the screen with the success toast.
		until(runner, screen::isFinishing);
		assertEquals(str(R.string.password_change_ok), toast());

		// Walks back out: to Settings, which then handles back, and to Account, whose exit item
		// logs out after the confirmation.
		back(runner, settingsScreen);
		settingsScreen.onBackPressed();
		back(runner, account);
		Menu menu = accountMenu(account);
		tap(runner, menu, titled(menu, R.string.exit));
		clickDialog(runner, AlertDialog.BUTTON_POSITIVE);
		// The server no longer accepts the old password; the new one then logs in and reaches
		// Home.
		assertFalse(post(runner, "login", "username=budi&password=rahasia1").getBoolean("success"));
		logIn(runner, "budi", "rahasiaBaru");
		until(runner, HomeActivity.class);
	}

	@Test
	public void forgotPasswordFromChangePasswordReturnsThere() throws Exception {
		Activity screen = openSetting(R.string.password);
		// This opens the forgotten-password screen, a different PasswordActivity from the change
		// screen in the settings package.
		click(runner, screen.findViewById(R.id.forgotPassword));
		PasswordActivity forgot = until(runner, PasswordActivity.class);
		((TextView) forgot.findViewById(R.id.username)).setText("budi");
		click(runner, forgot.findViewById(R.id.button));
		until(runner, forgot::isFinishing);
		assertTrue(toast().startsWith("Password baru telah dikirim"));
		// Once the forgotten-password screen has finished, the change screen is resumed and is
		// still the current one.
		back(runner, screen);
		assertTrue(runner.current instanceof com.w38s.settings.PasswordActivity);
	}

	@Test
	public void setTransactionPin() throws Exception {
		PinTrxActivity screen = (PinTrxActivity) openSetting(R.string.pin_trx);
		View button = screen.findViewById(R.id.button);
		PassCodeView pin = screen.findViewById(R.id.pass_code_view);
		// Three digits keep the button disabled and five enable it; the saved PIN is the five
		// typed digits in order.
		type(pin, "246");
		assertFalse(button.isEnabled());
		type(pin, "80");
		assertTrue(button.isEnabled());
		click(runner, button);
		until(runner, screen::isFinishing);
		assertEquals(str(R.string.change_pin_success), toast());
		assertEquals("24680", serverAccountField("budi", "pin"));
	}

	@Test
	public void setAppPinThenStartAsksForIt() throws Exception {
		PinAppActivity screen = (PinAppActivity) openSetting(R.string.pin_app);
		View button = screen.findViewById(R.id.button);
		PassCodeView pin = screen.findViewById(R.id.pass_code_view);
		// Three digits keep the button disabled; the fourth completes the PIN.
		type(pin, "975");
		assertFalse(button.isEnabled());
		type(pin, "3");
		click(runner, button);
		// Checked straight after the click with no runner work, so saving the app PIN finishes the
		// screen synchronously.
		assertTrue(screen.isFinishing());
		assertEquals(str(R.string.change_pin_success), toast());

		// A new start now stops on the PIN layout, and the four digits just set lead on to Home.
		StartupActivity startup = startAppUntil(StartupActivity.class);
		until(runner, () -> startup.pinLayout.getVisibility() == View.VISIBLE);
		type(startup.passCodeView, "9753");
		until(runner, HomeActivity.class);
	}

	@Test
	public void securitySettingsAreSavedAndShownAgain() throws Exception {
		SecurityActivity screen = (SecurityActivity) openSetting(R.string.security);
		// The starting choices of the seeded account, checked so that the saved changes below
		// differ from each of them.
		assertEquals(R.id.otpNone, checked(screen, R.id.otpGroup));
		assertEquals(R.id.loginNotifyYes, checked(screen, R.id.loginNotifyGroup));
		assertEquals(R.id.orderVerifyNo, checked(screen, R.id.orderVerifyGroup));
		click(runner, screen.findViewById(R.id.otpEmail));
		click(runner, screen.findViewById(R.id.loginNotifyNo));
		click(runner, screen.findViewById(R.id.orderVerifyYes));
		// Saving returns to the Account screen, which reloads the account before the server is
		// asked directly.
		click(runner, screen.findViewById(R.id.button));
		AccountActivity account = until(runner, AccountActivity.class);
		assertEquals(str(R.string.change_saved), toast());
		until(runner, () -> account.account != null);
		// The server's account_details reply shows the three saved choices.
		JSONObject data = post(runner, "get", "auth_username=budi&auth_token=budi-token-0001&requests[0]=account_details")
				.getJSONObject("account_details").getJSONObject("results").getJSONObject("data");
		assertEquals("email", data.getString("otp"));
		assertFalse(data.getBoolean("login_notify"));
		assertEquals("yes", data.getString("order_verify_password"));

		// Opened again from Settings, the screen shows the saved choices checked.
		SecurityActivity again = (SecurityActivity) openSettingFromAccount(account, R.string.security);
		assertEquals(R.id.otpEmail, checked(again, R.id.otpGroup));
		assertEquals(R.id.loginNotifyNo, checked(again, R.id.loginNotifyGroup));
		assertEquals(R.id.orderVerifyYes, checked(again, R.id.orderVerifyGroup));
	}

	private static int checked(Activity screen, int group) {
		return ((RadioGroup) screen.findViewById(group)).getCheckedRadioButtonId();
	}

	/** A field of an account as the server holds it (the server has no reply that shows the transaction PIN). */
	private Object serverAccountField(String username, String name) throws Exception {
		// Reads the server's private shop field, then its accounts list, and matches each
		// account's username field by reflection.
		Field shop = runner.server.getClass().getDeclaredField("shop");
		shop.setAccessible(true);
		Object state = shop.get(runner.server);
		Field accounts = state.getClass().getDeclaredField("accounts");
		accounts.setAccessible(true);
		for (Object a : (List<?>) accounts.get(state)) {
			Field user = a.getClass().getDeclaredField("username"), field = a.getClass().getDeclaredField(name);
			user.setAccessible(true);
			field.setAccessible(true);
			if (username.equals(user.get(a))) return field.get(a);
		}
		// Reached when no account in the server's list has that username.
		throw new AssertionError("no account " + username);
	}
}
