package com.w38s;

import static com.w38s.AccountJobsTest.budiGet;
import static com.w38s.AccountJobsTest.dialogMessage;
import static com.w38s.AccountJobsTest.text;
import static com.w38s.AccountJobsTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.app.network.WebAppBridge;
import com.w38s.model.AppSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class ContentJobsTest extends JobTestSupport {

	@Before
	public void signInBudi() {
		// Each test starts signed in as budi. The server checks this token, so any request built
		// by hand below must send the same pair.
		signIn("budi", "budi-token-0001");
	}

	/** Starts the app, taps the drawer item and runs until the screen shows. */
	private <T> T openFromDrawer(int item, Class<T> screen) throws Exception {
		HomeActivity home = startAppUntil(HomeActivity.class);
		((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		// Fails if the screen has not become current within 10000 ms. The cast below therefore
		// never sees another activity.
		runner.runUntil(() -> screen.isInstance(runner.current), 10000);
		return screen.cast(runner.current);
	}

	private static View row(RecyclerView list, int position) {
		// Throws if the row is not laid out yet. Use title() while polling, since it returns null
		// instead.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String title(RecyclerView list, int position) {
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
	}

	/** The page that the web view shows: loadData's text is read as a data URL, which ends at a '#' and is percent-decoded. */
	static String html(WebView web) {
		ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		// When both loads were made, loadData's text wins. Null until either one happens, which
		// lets callers poll for the page.
		return data != null ? Uri.decode(data.data.split("#")[0]) : page != null ? page.data : null;
	}

	@Test
	public void notifications() throws Exception {
		// This snapshot is taken before the screen opens. The list must show the same count in the
		// same order, so a row's index here is its position there.
		JSONArray all = budiGet(runner, "notifications", "requests[notifications][status]", "0").getJSONArray("results");
		int unread = budiGet(runner, "unread_notification_count", "requests[0]", "unread_notification_count").getInt("result");
		NotificationsActivity screen = openFromDrawer(R.id.navd_notification, NotificationsActivity.class);
		assertTrue(runner.texts().containsAll(List.of("Semua", "Belum Dibaca")));
		// the "all" tab's list
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter();
		RecyclerView list = tabs.getItem(0).requireView().findViewById(R.id.recyclerView);
		runner.runUntil(() -> list.getAdapter().getItemCount() == all.length(), 10000);
		int promo = 0;
		while (!all.getJSONObject(promo).getString("title").equals("Promo Akhir Pekan")) promo++;
		final int row = promo;
		assertEquals("\u25CF Promo Akhir Pekan", title(list, row));
		row(list, row).performClick();
		assertEquals("Cashback 5% untuk paket data setiap Sabtu dan Minggu.", dialogMessage());
		// marked read on the server, then redrawn as read
		runner.runUntil(() -> "Promo Akhir Pekan".equals(title(list, row)), 10000);
		assertEquals("Promo Akhir Pekan", title(list, row));
		assertEquals(unread - 1, budiGet(runner, "unread_notification_count", "requests[0]", "unread_notification_count").getInt("result"));
		// the notification's page
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runner.runUntil(() -> runner.current instanceof WebViewActivity, 10000);
		String page = runner.server.getBaseUrl() + "/promo";
		// The page address travels Base64-encoded without line breaks, then percent-encoded.
		// Base64's '+', '/' and '=' would otherwise break the query.
		assertTrue(shadowOf((WebView) runner.current.findViewById(R.id.webView)).getLastLoadedUrl()
				.endsWith(Uri.encode(Base64.encodeToString(page.getBytes(), Base64.NO_WRAP))));

		// another unread one opened, and the list refreshed before the server's answer is handled:
		// the answer finds the list cleared and leaves its row to the reload
		int next = 0;
		while (all.getJSONObject(next).getBoolean("is_already_read") || next == row) next++;
		final int other = next;
		String otherTitle = all.getJSONObject(other).getString("title");
		row(list, other).performClick();
		// Waits for the second read to reach the server: 100 tries of 50 ms, about 5 s. It ends
		// without failing if the count never drops.
		for (int i = 0; i < 100 && budiGet(runner, "unread_notification_count", "requests[0]", "unread_notification_count")
				.getInt("result") != unread - 2; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		// the rows come back reported where they are inserted
		List<Integer> inserted = insertedRows(list);
		TransactionJobSteps.refresh(tabs.getItem(0).requireView().findViewById(R.id.swipeRefreshLayout));
		runner.runUntil(() -> list.getAdapter().getItemCount() == all.length() && otherTitle.equals(title(list, other)), 10000);
		assertEquals(otherTitle, title(list, other));
		// Every row is reported inserted at its own position, in order. For three notifications
		// that is [0, 1, 2].
		assertEquals(IntStream.range(0, all.length()).boxed().collect(Collectors.toList()), inserted);

		// the screen made again (a rotation): the tabs that the system brings back load their own lists
		NotificationsActivity again = recreated(NotificationsActivity.class);
		// The second restored fragment is the unread tab.
		RecyclerView unreadList = again.getSupportFragmentManager().getFragments().get(1).requireView().findViewById(R.id.recyclerView);
		runner.runUntil(() -> unreadList.getAdapter().getItemCount() > 0, 10000);
		// Two notifications were read above, so the unread count is two lower.
		assertEquals(unread - 2, unreadList.getAdapter().getItemCount());
	}

	@Test
	public void testimonials() throws Exception {
		// budi's testimonial of a successful transaction, the newest and a user's among the guests'
		int paid = budiGet(runner, "transactions", "requests[transactions][status]", "success").getJSONArray("results").getJSONObject(0).getInt("id");
		AccountJobsTest.post(runner, "send-testimonial", "auth_username", "budi", "auth_token", "budi-token-0001",
				"transaction_id", String.valueOf(paid), "message", "Mantap");
		JSONArray page = budiGet(runner, "testimonial", "requests[testimonial][page]", "1").getJSONArray("results");
		int first = page.length();
		// The list is expected to reach exactly these two pages.
		int total = first + budiGet(runner, "testimonial", "requests[testimonial][page]", "2").getJSONArray("results").length();
		TestimonialActivity screen = openFromDrawer(R.id.navd_testimonial, TestimonialActivity.class);
		RecyclerView list = screen.findViewById(R.id.recyclerView);
		runner.runUntil(() -> list.getAdapter().getItemCount() == first, 10000);
		assertTrue(runner.texts().contains(page.getJSONObject(0).getString("message")));
		// a row shown for a guest (black, help icon), then reused for the user, looks as the user's own row
		RecyclerView.Adapter adapter = list.getAdapter();
		// A holder outside the list: bound first to a guest's row (1), then to budi's (0).
		// Anything the guest binding set and the user binding does not reset would show in the
		// comparisons.
		RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
		adapter.bindViewHolder(row, 1);
		adapter.bindViewHolder(row, 0);
		View own = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Budi Santoso", ((TextView) row.itemView.findViewById(R.id.user)).getText().toString());
		assertEquals(own.findViewById(R.id.left).getBackgroundTintList(), row.itemView.findViewById(R.id.left).getBackgroundTintList());
		assertEquals(shadowOf(((android.widget.ImageView) own.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId(),
				shadowOf(((android.widget.ImageView) row.itemView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// the second page comes when the list is scrolled to its end, its rows inserted after the first's
		List<Integer> inserted = insertedRows(list);
		NestedScrollView scroll = screen.findViewById(R.id.nestedScrollView);
		// Child height minus viewport height is the last scroll offset. For example, 3000 - 1000
		// scrolls to 2000, the list's end.
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
		runner.runUntil(() -> list.getAdapter().getItemCount() == total, 10000);
		assertEquals(total, list.getAdapter().getItemCount());
		// The second page is reported after the first. With first = 10 and total = 15, that is
		// [10..14].
		assertEquals(IntStream.range(first, total).boxed().collect(Collectors.toList()), inserted);
	}

	@Test
	public void blog() throws Exception {
		BlogActivity screen = openFromDrawer(R.id.navd_blog, BlogActivity.class);
		// The screen shows an up arrow in its action bar.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		RecyclerView list = screen.findViewById(R.id.recyclerView);
		// The blog list is expected to hold four posts, the promo at index 2.
		runner.runUntil(() -> list.getAdapter().getItemCount() == 4, 10000);
		View post = row(list, 2);
		assertEquals("Promo Akhir Pekan: Cashback 5%", ((TextView) post.findViewById(R.id.title)).getText().toString());
		assertEquals("Promo", ((TextView) post.findViewById(R.id.category)).getText().toString());
		post.performClick();
		BlogSinglePostActivity single = (BlogSinglePostActivity) runner.runUntil(() -> runner.current instanceof BlogSinglePostActivity
				&& text(runner.current, R.id.title).startsWith("Promo"), 10000);
		assertEquals("Promo Akhir Pekan: Cashback 5%", text(single, R.id.title));
		assertTrue(text(single, R.id.subtitle).startsWith("Admin"));
		assertTrue(html(single.findViewById(R.id.webView)).contains("dapatkan cashback 5%"));
	}

	@Test
	public void faq() throws Exception {
		FaqActivity screen = openFromDrawer(R.id.navd_faq, FaqActivity.class);
		ExpandableListView list = screen.findViewById(R.id.expandableListView);
		runner.runUntil(() -> list.getExpandableListAdapter() != null, 10000);
		assertTrue(runner.texts().contains("Bagaimana cara mengisi saldo?"));
		// Clicks flat position 2, a group header, which expands it. The 200 ms run lets its answer
		// appear.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		runner.run(200);
		assertTrue(runner.texts().contains("Ya. Transaksi yang gagal otomatis direfund ke saldo akun Anda."));
	}

	@Test
	public void termsOfService() throws Exception {
		TosActivity screen = openFromDrawer(R.id.navd_tos, TosActivity.class);
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		WebView web = screen.findViewById(R.id.webView);
		runner.runUntil(() -> html(web) != null, 10000);
		assertTrue(html(web).contains("Saldo tidak dapat dicairkan kembali"));
	}

	@Test
	public void privacyPolicy() throws Exception {
		HomeActivity home = startAppUntil(HomeActivity.class);
		// the first start asks for consent; agree is enabled once the text has loaded
		runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog, 10000);
		Dialog consent = ShadowDialog.getLatestDialog();
		WebView web = consent.findViewById(R.id.webView);
		assertTrue(html(web).contains("Kami menyimpan nama"));
		assertFalse(consent.findViewById(R.id.agree).isEnabled());
		// The shadow web view loads nothing, so the page-finished callback is called here. That is
		// what enables agree.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		consent.findViewById(R.id.agree).performClick();
		assertFalse(consent.isShowing());
		// The default is true, so false proves the app stored the answer.
		assertFalse(AppSettings.getInstance(home).getPreferences().getBoolean("show_privacy_policy", true));
		// the drawer's privacy item shows it again, with only a close button
		((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_privacy, 0);
		// The consent sheet is still the latest dialog until the new one appears.
		runner.runUntil(() -> ShadowDialog.getLatestDialog() != consent
				&& ShadowDialog.getLatestDialog() instanceof BottomSheetDialog, 10000);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertTrue(html(sheet.findViewById(R.id.webView)).contains("Kami menyimpan nama"));
		assertEquals(View.GONE, sheet.findViewById(R.id.disagree).getVisibility());
		assertEquals("Tutup", ((TextView) sheet.findViewById(R.id.agree)).getText().toString());
	}

	@Test
	public void contactUs() throws Exception {
		ContactUsActivity screen = openFromDrawer(R.id.navd_contact_us, ContactUsActivity.class);
		TextView message = screen.findViewById(R.id.message);
		message.setText("Halo");
		screen.findViewById(R.id.button).performClick();
		// The field sits inside a frame inside the TextInputLayout, hence two parents up. "Halo"
		// has 4 characters, below the 5 required.
		assertEquals("Pesan minimal 5 karakter", String.valueOf(((TextInputLayout) message.getParent().getParent()).getError()));
		message.setText("Pulsa belum masuk sejak pagi");
		screen.findViewById(R.id.button).performClick();
		runner.runUntil(screen::isFinishing, 10000);
		assertEquals("Pesan Anda telah terkirim, kami akan segera membalasnya", toastText());
		// The sent message is expected as the newest notification, at index 0.
		JSONArray sent = budiGet(runner, "notifications", "requests[notifications][status]", "0").getJSONArray("results");
		assertEquals("Pesan ke Admin", sent.getJSONObject(0).getString("title"));
		assertEquals("Pulsa belum masuk sejak pagi", sent.getJSONObject(0).getString("message"));
	}

	/** The link that the page's user taps, as the web view hands it to its client. */
	static WebResourceRequest link(String url) {
		return link(url, true);
	}

	/** A request of the page (its main frame) or of a part of it, such as an image. */
	static WebResourceRequest link(String url, boolean mainFrame) {
		// A tapped link: user gesture, GET, not a redirect, no headers.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
	}

	/**
	 * Set by openPromoPage. contentErrors reuses it to reach the drawer after other screens open.
	 */
	private HomeActivity home;

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		}
		return null;
	}

	/** Home's drawer item that the server's navigation menu adds: a page of the site. */
	private WebViewActivity openPromoPage() throws Exception {
		home = startAppUntil(HomeActivity.class);
		Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
		runner.runUntil(() -> item(drawer, "Promo") != null, 10000);
		// server items have no id of their own: the item itself is tapped
		((MenuBuilder) drawer).performItemAction(item(drawer, "Promo"), 0);
		return (WebViewActivity) runner.runUntil(() -> runner.current instanceof WebViewActivity, 10000);
	}

	@Test
	public void webViewPages() throws Exception {
		WebViewActivity screen = openPromoPage();
		WebView web = screen.findViewById(R.id.webView);
		String base = runner.server.getBaseUrl(), loaded = shadowOf(web).getLastLoadedUrl();
		// The web view is signed in through autologin, with the page carried in redirect.
		assertEquals(base + "/api/v2/autologin?auth_username=budi&auth_token=budi-token-0001&redirect="
				+ Uri.encode(Base64.encodeToString((base + "/promo").getBytes(), Base64.NO_WRAP)), loaded);
		// the server signs the web view in and sends it on to the page
		HttpURLConnection http = (HttpURLConnection) new URL(loaded).openConnection();
		// Otherwise the connection would follow the 302 and the Location and cookie would be lost.
		http.setInstanceFollowRedirects(false);
		assertEquals(302, http.getResponseCode());
		assertEquals(base + "/promo", http.getHeaderField("Location"));
		assertTrue(http.getHeaderField("Set-Cookie").startsWith("session=budi:"));
		// links: the app's own paths open its screens, others stay in the page or leave the app
		WebViewClient client = shadowOf(web).getWebViewClient();
		// False means the web view loads the link itself. True means the app took it, by opening a
		// screen or leaving the app.
		assertFalse(client.shouldOverrideUrlLoading(web, link(base + "/akun/reseller")));
		assertTrue(client.shouldOverrideUrlLoading(web, link(base + "/akun/transfer-saldo")));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(BalanceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("transfer", false));
		// The trailing number of the product slug becomes the id extra.
		assertTrue(client.shouldOverrideUrlLoading(web, link(base + "/produk/pulsa/telkomsel/telkomsel-10000-2")));
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("id", 0));
		// A category path with no product slug stays in the page.
		assertFalse(client.shouldOverrideUrlLoading(web, link(base + "/produk/pulsa/telkomsel/")));
		assertTrue(client.shouldOverrideUrlLoading(web, link("https://example.com/x")));
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(web, link(base + "/blog/cara-cek-kuota")));
		BlogSinglePostActivity post = (BlogSinglePostActivity) runner.runUntil(() -> runner.current instanceof BlogSinglePostActivity
				&& text(runner.current, R.id.title).length() > 0, 10000);
		assertEquals("Cara Cek Kuota Semua Operator", text(post, R.id.title));
		// Opening a post closes the web screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void webViewBridge() throws Exception {
		WebViewActivity screen = openPromoPage();
		WebAppBridge bridge = (WebAppBridge) shadowOf((WebView) screen.findViewById(R.id.webView)).getJavascriptInterface("w38s");
		assertEquals(201126, bridge.getAppVersionCode());
		assertEquals("com.hpulsa.android", bridge.getAppPackageName());
		AccountJobsTest.addFavorite(screen, 3);
		assertEquals("[3]", bridge.getFavorites());
		bridge.showToast("success", "Tersimpan");
		assertEquals("Tersimpan", toastText());
		bridge.showAlert("Info", "Saldo Anda cukup", "info");
		runner.run(100);
		assertEquals("Saldo Anda cukup", dialogMessage());
		bridge.orderPage("pulsa", 1, "081234567890");
		Intent order = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("pulsa", order.getStringExtra("id"));
		assertEquals("081234567890", order.getStringExtra("phone"));
		bridge.openURL("/akun/reseller");
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("url").endsWith("/akun/reseller"));

		// camera, microphone and location: the app's own pages get them, a frame of another site does not
		WebChromeClient chrome = shadowOf((WebView) screen.findViewById(R.id.webView)).getWebChromeClient();
		List<String> answers = new ArrayList<>();
		// The app's base address with a trailing slash counts as its own origin. Each origin adds
		// one camera answer, then one location answer, in that order.
		for (String origin : new String[] {runner.server.getBaseUrl() + "/", "https://example.com/"}) {
			chrome.onPermissionRequest(new PermissionRequest() {
				public Uri getOrigin() { return Uri.parse(origin); }
				public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
				public void grant(String[] resources) { answers.add("grant"); }
				public void deny() { answers.add("deny"); }
			});
			chrome.onGeolocationPermissionsShowPrompt(origin, (asker, allow, retain) -> answers.add("location " + allow));
		}
		assertEquals(List.of("grant", "location true", "deny", "location false"), answers);

		// a file field: a cancelled pick gives no file, a pick of two gives both
		List<Uri[]> picked = new ArrayList<>();
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN_MULTIPLE; }
			public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); }
		};
		// The first pick is cancelled and the second returns two files. Each callback gets exactly
		// one answer, so picked holds null, then two uris.
		chrome.onShowFileChooser(null, picked::add, params);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		chrome.onShowFileChooser(null, picked::add, params);
		Intent two = new Intent();
		// The empty label is only the clip's description. Both items are content uris.
		two.setClipData(ClipData.newRawUri("", Uri.parse("content://media/1")));
		two.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, two);
		assertEquals(null, picked.get(0));
		assertEquals(2, picked.get(1).length);

		bridge.blogSinglePostPage(2);
		BlogSinglePostActivity post = (BlogSinglePostActivity) runner.runUntil(() -> runner.current instanceof BlogSinglePostActivity
				&& text(runner.current, R.id.title).length() > 0, 10000);
		assertEquals("Promo Akhir Pekan: Cashback 5%", text(post, R.id.title));
	}

	/** A link to a post that is gone, a session that ended, a second message too soon and a terms
	 * reply that can't be read: each shows its message. */
	@Test
	public void contentErrors() throws Exception {
		WebViewActivity web = openPromoPage();
		WebView view = web.findViewById(R.id.webView);
		// The slug names no post, so the post screen opens and shows an error dialog.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(runner.server.getBaseUrl() + "/blog/tidak-ada"));
		runner.runUntil(() -> runner.current instanceof BlogSinglePostActivity && dialogMessage() != null, 10000);
		assertEquals("Artikel tidak ditemukan", dialogMessage());

		// back on Home, the drawer: a message, then another one too soon
		for (String text : new String[] {"Pesan pertama untuk admin", "Pesan kedua untuk admin"}) {
			((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_contact_us, 0);
			ContactUsActivity contact = (ContactUsActivity) runner.runUntil(() -> runner.current instanceof ContactUsActivity
					&& !runner.current.isFinishing(), 10000);
			((TextView) contact.findViewById(R.id.message)).setText(text);
			contact.findViewById(R.id.button).performClick();
			// For the second message the screen stays open. This wait must end without failing at
			// its 2000 ms limit.
			runner.runUntil(contact::isFinishing, 2000);
		}
		// The second send within two minutes is refused and the screen stays open.
		assertEquals("Tunggu 2 menit sebelum mengirim laporan lagi", toastText());
		assertFalse(runner.current.isFinishing());
		// Only the first message reached the server.
		assertEquals("Pesan pertama untuk admin", budiGet(runner, "notifications", "requests[notifications][status]", "0")
				.getJSONArray("results").getJSONObject(0).getString("message"));

		// The server rejects this token, so the next request reports an ended session.
		AppSettings.getInstance(web).setToken("expired-token");
		((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_faq, 0);
		runner.runUntil(() -> runner.current instanceof FaqActivity && "Sesi Anda telah berakhir, silakan login kembali".equals(dialogMessage()), 10000);
		assertEquals("Sesi Anda telah berakhir, silakan login kembali", dialogMessage());

		// Kept so the wait below ignores the session dialog still on record.
		Dialog before = ShadowDialog.getLatestDialog();
		// commit writes at once, so the next request already uses the broken address.
		PreferenceManager.getDefaultSharedPreferences(web).edit().putString("base_url", runner.server.getBaseUrl() + "/rusak").commit();
		((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_tos, 0);
		runner.runUntil(() -> runner.current instanceof TosActivity && ShadowDialog.getLatestDialog() != before && dialogMessage() != null, 10000);
		assertTrue(dialogMessage() != null && runner.current instanceof TosActivity);
		// After the error the loading overlay is hidden, not left spinning.
		assertEquals(View.GONE, runner.current.findViewById(R.id.progressLayout).getVisibility());
	}
}
