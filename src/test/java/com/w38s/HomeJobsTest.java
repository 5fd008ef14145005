/*
 * Checks the Home screen and the screens it opens, all built from what the local test server
 * returns after sign-in. That covers the privacy consent sheet, the drawer and both navigation
 * bars, and the seven page sections. It also follows the category tree down to an order screen, a
 * paged product list, and the image toggle that turns lists into one column. Activities that are
 * only started are read from Robolectric's shadow intents without running them, while screens the
 * test follows are reached by waiting on runner.current. The static waitFor and home helpers also
 * serve other test classes, each with its own runner.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.hpulsa.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import local.start.AppRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J8 Home, J9 subcategories, J10 "view more" product pages, J39 showing or hiding images. */
public class HomeJobsTest extends JobTestSupport {

	/** Runs the app, letting the looper's clock move on too (delayed posts), until the condition holds. */
	static void waitFor(AppRunner runner, BooleanSupplier done) throws Exception {
		// Up to 100 rounds. Each round moves the looper clock 100 ms so delayed posts run, then
		// runs the app for a short slice or until the condition holds. The final assertion fails
		// the test if the condition never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runner.runUntil(done, 100);
		}
		assertTrue(done.getAsBoolean());
	}

	private void waitFor(BooleanSupplier done) throws Exception {
		waitFor(runner, done);
	}

	/** Budi starts the app (as startAppUntil does, with the clock moving) and Home fills in. */
	static HomeActivity home(JobTestSupport test, AppRunner runner) throws Exception {
		// Signs in, launches StartupActivity and waits until Home is current. It then waits until
		// Home has seven sections and a product name from the page data is on screen.
		test.signIn("budi", "budi-token-0001");
		runner.launch(StartupActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
		waitFor(runner, () -> runner.current instanceof HomeActivity);
		HomeActivity home = (HomeActivity) runner.current;
		LinearLayout pages = home.findViewById(R.id.pages);
		waitFor(runner, () -> pages.getChildCount() == 7 && runner.texts().contains("Casing Silikon Universal"));
		return home;
	}

	private HomeActivity home() throws Exception {
		return home(this, runner);
	}

	private static RecyclerView list(View section) {
		return section.findViewById(R.id.recyclerView);
	}

	private String started(android.app.Activity from) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		// Peeks without consuming. The class name is returned with the com.w38s prefix cut, so
		// com.w38s.FaqActivity gives .FaqActivity. An intent without component gives its data
		// string, and no intent gives null. Callers take the intent with getNextStartedActivity
		// before the next check.
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName().replace("com.w38s", "") : next.getDataString();
	}

	@Test
	public void homeShowsTheServerPageDrawerNavigationAndConsent() throws Exception {
		HomeActivity home = home();
		LinearLayout pages = home.findViewById(R.id.pages);

		// privacy consent sheet; agree is enabled once its page has loaded
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
		BottomSheetDialog consent = (BottomSheetDialog) ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		WebView policy = consent.findViewById(R.id.webView);
		assertTrue(ContentJobsTest.html(policy).contains("Kebijakan Privasi"));
		// Simulates the policy page finishing to load, after which agree can be used.
		shadowOf(policy).performSuccessfulPageLoadClientCallbacks();
		consent.findViewById(R.id.agree).performClick();
		assertFalse(consent.isShowing());
		// Agreeing closes the sheet and stores show_privacy_policy as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("show_privacy_policy", true));

		// header, balance and unread badge from the account on the server
		NavigationView drawer = home.findViewById(R.id.nav_view);
		assertEquals("Budi Santoso", ((TextView) drawer.getHeaderView(0).findViewById(R.id.navHeaderName)).getText().toString());
		assertEquals("budi@example.com", ((TextView) drawer.getHeaderView(0).findViewById(R.id.navHeaderEmail)).getText().toString());
		BottomNavigationView top = home.findViewById(R.id.navigation_top);
		assertEquals("Rp 250.000", top.getMenu().findItem(R.id.navt_saldo).getTitle().toString());
		// The badge count of 3 comes from the account data on the server.
		assertEquals("3", ((TextView) top.findViewById(R.id.count)).getText().toString());

		// sections: marquee, banner pages, categories, product strips, web view block
		assertTrue(((TextView) pages.getChildAt(0).findViewById(R.id.text)).getText().toString().startsWith("Selamat datang di HPulsa!"));
		// The carousel's first child is its RecyclerView, holding 2 banner pages.
		RecyclerView banners = (RecyclerView) ((ViewGroup) pages.getChildAt(1).findViewById(R.id.carouselView)).getChildAt(0);
		assertEquals(2, banners.getAdapter().getItemCount());
		// Section sizes checked: 8 category tiles, then 3 bill tiles, then 11 in the voucher
		// strip.
		assertEquals(8, list(pages.getChildAt(2)).getAdapter().getItemCount());
		assertEquals(3, list(pages.getChildAt(3)).getAdapter().getItemCount());
		assertEquals(11, list(pages.getChildAt(4)).getAdapter().getItemCount()); // 10 vouchers and "Lainnya"
		assertTrue(runner.texts().contains("Telkomsel 10.000"));
		WebView block = pages.getChildAt(6).findViewById(R.id.webView);
		String blockUrl = shadowOf(block).getLastLoadedUrl();
		// The block loads through autologin with the username in the query; the same URL is
		// fetched to check its content.
		assertTrue(blockUrl, blockUrl.startsWith(runner.server.getBaseUrl() + "/api/v2/autologin?auth_username=budi"));
		assertTrue(fetch(blockUrl).contains("Promo"));

		// J39: the product list's image toggle turns it into one column
		View accessories = pages.getChildAt(5);
		accessories.findViewById(R.id.showHideImage).performClick();
		// A span count of 1 means one column; the choice is saved as show_images false.
		assertEquals(1, ((androidx.recyclerview.widget.GridLayoutManager) list(accessories).getLayoutManager()).getSpanCount());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("show_images", true));

		// a banner page opens its link in the web view screen
		banners.getChildAt(0).findViewById(R.id.materialCardView).performClick();
		assertEquals(runner.server.getBaseUrl() + "/promo", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

		// a link of the web view block opens as it is; an image of its page that fails leaves the block shown
		WebViewClient blockClient = shadowOf(block).getWebViewClient();
		// true means the app handles the link itself, here by starting the web view screen with
		// that exact url.
		assertTrue(blockClient.shouldOverrideUrlLoading(block, ContentJobsTest.link(runner.server.getBaseUrl() + "/promo?ref=home")));
		assertEquals(runner.server.getBaseUrl() + "/promo?ref=home", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
		// An HTTP error for an image of the page must leave the block visible.
		blockClient.onReceivedHttpError(block, ContentJobsTest.link(runner.server.getBaseUrl() + "/banner-9.png", false), null);
		assertEquals(View.VISIBLE, pages.getChildAt(6).getVisibility());

		// a product of the category grid opens its order screen
		list(pages.getChildAt(2)).getChildAt(1).performClick();
		Intent order = shadowOf(home).getNextStartedActivity();
		// The second tile of the category grid carries the key paket_data.
		assertEquals("paket_data", order.getStringExtra("key"));

		// drawer: the server's items are added; built-in items open their screens
		Menu menu = drawer.getMenu();
		assertNotNull(find(menu, "Promo"));
		assertNotNull(find(menu, "Jadi Reseller"));
		menu.performIdentifierAction(R.id.navd_faq, 0);
		assertEquals(".FaqActivity", started(home));
		// Consumes the FAQ intent so the next read sees the reseller one.
		shadowOf(home).getNextStartedActivity();
		((MenuBuilder) menu).performItemAction(find(menu, "Jadi Reseller"), 0);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(runner.server.getBaseUrl() + "/akun/reseller", web.getStringExtra("url"));

		// bottom and top navigation
		((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).getMenu().performIdentifierAction(R.id.navb_transaksi, 0);
		assertEquals(".TransactionsActivity", started(home));
		// Consumes the transactions intent before the deposit check.
		shadowOf(home).getNextStartedActivity();
		top.getMenu().performIdentifierAction(R.id.navt_deposit, 0);
		assertEquals(".DepositActivity", started(home));
	}

	@Test
	public void categoryTreeOpensSubcategoriesThenTheOrderScreenOfTheProvider() throws Exception {
		HomeActivity home = home();
		RecyclerView bills = list(((LinearLayout) home.findViewById(R.id.pages)).getChildAt(3));
		bills.getChildAt(2).performClick(); // "Info & Promo" links to a page
		assertEquals(runner.server.getBaseUrl() + "/blog", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

		bills.getChildAt(1).performClick(); // "Voucher Game" has a sub category
		waitFor(() -> runner.current instanceof SubcategoryActivity);
		SubcategoryActivity sub = (SubcategoryActivity) runner.current;
		assertEquals("Voucher Game", ((androidx.appcompat.widget.Toolbar) sub.findViewById(R.id.toolbar)).getTitle().toString());
		assertTrue(runner.texts().containsAll(java.util.Arrays.asList("Mobile Legends", "Free Fire")));

		// The second subcategory opens the order screen for its provider, and only that provider's
		// products show.
		list(sub.getWindow().getDecorView()).getChildAt(1).performClick();
		waitFor(() -> runner.current instanceof OrderActivity && runner.texts().contains("355 Diamonds"));
		OrderActivity order = (OrderActivity) runner.current;
		assertEquals("game", order.getIntent().getStringExtra("key"));
		assertEquals("Free Fire", ((TextView) order.findViewById(R.id.provider)).getText().toString());
		assertFalse(runner.texts().toString(), runner.texts().contains("86 Diamonds"));
	}

	@Test
	public void viewMoreListsAllProductsOfAStripPageByPageAndHidesImages() throws Exception {
		HomeActivity home = home();
		RecyclerView strip = list(((LinearLayout) home.findViewById(R.id.pages)).getChildAt(4));
		// Position 10 is the last item of the 11; scrolling first makes its view holder exist.
		strip.scrollToPosition(10);
		waitFor(() -> strip.findViewHolderForAdapterPosition(10) != null);
		strip.findViewHolderForAdapterPosition(10).itemView.performClick(); // "Lainnya"
		waitFor(() -> runner.current instanceof ProductChoicesActivity);
		ProductChoicesActivity all = (ProductChoicesActivity) runner.current;
		RecyclerView products = all.findViewById(R.id.recyclerView);
		// The first page holds 10 products.
		waitFor(() -> products.getAdapter().getItemCount() == 10);
		assertEquals("Paling Laris", ((androidx.appcompat.widget.Toolbar) all.findViewById(R.id.toolbar)).getTitle().toString());

		// the second page comes when the list is scrolled to its end
		androidx.core.widget.NestedScrollView scroll = all.findViewById(R.id.nestedScrollView);
		// Scrolling to the bottom loads the next page, 2 more products for 12 in all.
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
		waitFor(() -> products.getAdapter().getItemCount() == 12);
		assertTrue(runner.texts().toString(), runner.texts().contains("Kabel Data USB-C 1m"));

		// hide images (J39): the list turns to one column and the choice is kept
		Menu options = shadowOf(all).getOptionsMenu();
		((MenuBuilder) options).performItemAction(find(options, "Sembunyikan Gambar"), 0);
		assertEquals(1, ((androidx.recyclerview.widget.GridLayoutManager) products.getLayoutManager()).getSpanCount());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(all).getBoolean("show_images", true));
		// The menu item switches to its show counterpart once images are hidden.
		assertTrue(find(options, "Tampilkan Gambar").isVisible());
	}

	@Test
	public void refusingThePrivacyPolicyClosesTheApp() throws Exception {
		HomeActivity home = home();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
		BottomSheetDialog consent = (BottomSheetDialog) ShadowDialog.getLatestDialog();
		consent.findViewById(R.id.disagree).performClick();
		assertFalse(consent.isShowing());
		// Refusing closes the sheet and starts ExitActivity, and show_privacy_policy is not set to
		// false.
		assertEquals(".ExitActivity", started(home));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("show_privacy_policy", true));
	}

	private static android.view.MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares against the CharSequence title; only top-level items are
			// searched, and null means none matched.
			if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		}
		return null;
	}

	private static String fetch(String url) throws Exception {
		// Plain GET of the URL, reading the whole body as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
