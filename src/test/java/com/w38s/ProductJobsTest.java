/*
 * Drives the app under Robolectric from its start screen through the product details screen and
 * the favourites list. It checks on-screen texts, toasts and the row count of the app's local
 * favorites table. Each test signs in, starts the app until a given activity, then taps views that
 * it finds by their displayed text. The runner's current activity is the state all helpers read,
 * and a test sets it back by hand before it uses a screen it left earlier. The helpers walk only
 * the shown part of a view tree, tap the nearest clickable ancestor, swipe rows through the list's
 * ItemTouchHelper callback, and trigger toolbar overflow items.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.app.network.AppDatabaseHelper;
import com.hpulsa.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** J12 product details and J21 favourites, run from the app's start against the server replacement. */
public class ProductJobsTest extends JobTestSupport {

	@Test
	public void productDetailsShowImagesDescriptionReviewsSoldAndFavourite() throws Exception {
		// Signing in before the start makes the app open Home rather than the login screen.
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		// "Paling Laris" scrolls sideways to the data package.
		RecyclerView strip = (RecyclerView) item(waitFor("Telkomsel 10.000")).getParent();
		// RecyclerView creates views only for positions it lays out, so the wanted row has to be
		// scrolled into the strip before openDetails can find its text.
		strip.scrollToPosition(4);
		// openDetails returns once the progress bar is gone, so the texts and views checked below
		// are already filled from the server's reply.
		ProductDetailsActivity details = openDetails("Telkomsel Data 5GB 30 Hari");
		assertTrue(texts(screen()).containsAll(List.of("Rp 52.000", "Paket Data", "Telkomsel")));
		assertEquals(View.VISIBLE, details.findViewById(R.id.carouselView).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.description).getVisibility());
		// The WebView shadow renders nothing; it records the last loadDataWithBaseURL call, so the
		// description HTML is checked in that recorded data.
		assertTrue(shadowOf(details.webView).getLastLoadDataWithBaseURL().data.contains("Kuota 5GB untuk semua jaringan"));
		assertEquals("1", ((TextView) details.findViewById(R.id.sold)).getText().toString());
		assertEquals("1", ((TextView) details.findViewById(R.id.review)).getText().toString());

		// The reviews sheet loads its rows after it opens, so the test polls for up to 5 s until a
		// known review text appears.
		details.findViewById(R.id.layoutReview).performClick();
		runner.runUntil(() -> find(dialogView(), "Harga paket data paling murah.") != null, 5000);
		// The buyer's number shows masked in the middle, with only its first and last digits kept.
		assertTrue(texts(dialogView()).contains("0857*****333"));
		// Closes the sheet so the sold sheet opened next is the only dialog showing.
		ShadowDialog.getLatestDialog().dismiss();
		details.findViewById(R.id.layoutSold).performClick();
		runner.runUntil(() -> find(dialogView(), "Budi Santoso") != null, 5000);
		assertTrue(texts(dialogView()).contains("0812*****890"));
		ShadowDialog.getLatestDialog().dismiss();

		// The button toggles, so the first tap adds a row and the second removes it, each with its
		// own toast.
		details.findViewById(R.id.buttonFavorite).performClick();
		assertEquals("Ditambahkan ke favorit", toast());
		// The where clause is passed as a SQL selection, so exactly one stored row must carry this
		// voucher, product and provider.
		assertEquals(1, favourites("voucher_id=16 and product_id='paket_data' and provider_id=1"));
		details.findViewById(R.id.buttonFavorite).performClick();
		assertEquals("Dihapus dari favorit", toast());
		// A null selection counts every row, so 0 shows that the second tap deleted the row
		// outright.
		assertEquals(0, favourites(null));
	}

	@Test
	public void favouritesSwipeDeleteWithUndoAndDeleteAll() throws Exception {
		signIn("budi", "budi-token-0001");
		HomeActivity home = startAppUntil(HomeActivity.class);
		// openDetails leaves the runner on the details activity, so current is set back to Home
		// before each product so that waitFor searches Home's views.
		for (String voucher : new String[] {"Telkomsel 10.000", "Charger Fast Charging 18W"}) {
			runner.current = home;
			openDetails(voucher).findViewById(R.id.buttonFavorite).performClick();
		}
		runner.current = home;
		// The bottom navigation's favourite item opens the favourites screen, which the next line
		// waits for.
		home.findViewById(R.id.navb_favorite).performClick();
		runner.runUntil(() -> runner.current instanceof FavoritesActivity, 5000);
		FavoritesActivity favorites = (FavoritesActivity) runner.current;
		waitFor("Telkomsel 10.000");
		waitFor("Charger Fast Charging 18W");

		// A row reused for the first product before the second's image came shows the first's image only.
		RecyclerView list = favorites.recyclerView;
		// Waits until the first row's image has arrived as a bitmap, so the drawable compared
		// below is a real loaded image.
		HomeJobsTest.waitFor(runner, () -> list.findViewHolderForAdapterPosition(0) != null && ((android.widget.ImageView) list
				.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		// Dropping the second image from Picasso's memory cache means binding row 1 has to start a
		// load instead of setting the image at once.
		com.squareup.picasso.Picasso.get().invalidate(favorites.adapter.getItem(1).getImage()); // the second's image not at hand
		RecyclerView.Adapter adapter = list.getAdapter();
		// One holder is bound to position 1 and then right away to position 0, as a recycled row
		// would be, while the load for position 1 is still pending.
		RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
		adapter.bindViewHolder(row, 1);
		adapter.bindViewHolder(row, 0);
		android.widget.ImageView image = row.itemView.findViewById(R.id.image);
		android.graphics.drawable.Drawable first = image.getDrawable();
		// Twenty rounds of 100 ms main-looper time plus runner work, about 2 s in all, give the
		// pending load time to finish and land.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runner.run(50);
		}
		// An identity check: the holder must still show the very drawable it got for position 0.
		assertTrue(first instanceof android.graphics.drawable.BitmapDrawable && image.getDrawable() == first);

		// Swiped away, then put back with the snackbar's undo: the row stays.
		swipe(favorites.recyclerView, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, favorites.adapter.getItemCount());
		tap(find(screen(), "Batal"));
		// Idling 5 s lets the snackbar time out, so the counts after it show the final state: two
		// rows in the list and two in the table.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(2, favorites.adapter.getItemCount());
		assertEquals(2, favourites(null));
		// then each row still opens its own product
		String second = favorites.adapter.getItem(1).getName();
		assertEquals(second, ((TextView) openDetails(second).findViewById(R.id.voucher)).getText().toString());
		// Back on the favourites screen, so the next swipe and the menu act on it.
		runner.current = favorites;

		// Swiped away for good: the row goes when the snackbar closes.
		String removed = favorites.adapter.getItem(0).getName();
		swipe(favorites.recyclerView, 0);
		// Without undo, once the snackbar closes the database row is gone as well as the list row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, favourites(null));
		assertEquals(1, favorites.adapter.getItemCount());
		assertTrue(!removed.equals(favorites.adapter.getItem(0).getName()));

		// Runs the overflow item directly through the toolbar's menu.
		clickMenu(favorites, "Hapus Semua");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("Hapus semua produk favorit?"));
		((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The confirmed delete replaces the favourites screen with another activity, and the
		// empty-list text is then searched for on that new screen.
		runner.runUntil(() -> runner.current != favorites, 3000);
		assertEquals("Semua favorit dihapus", toast());
		assertEquals(0, favourites(null));
		waitFor("Belum ada produk favorit");
	}

	@Test
	public void productDetailsErrorsShowTheirMessageAndClose() throws Exception {
		signIn("budi", "budi-token-0001");
		// With no "id" extra the screen shows its error toast and is finishing straight after
		// launch, before any runner work.
		Activity noId = runner.launch(ProductDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class));
		assertEquals("Terjadi kesalahan", toast());
		assertTrue(noId.isFinishing());

		// An id the server does not know is refused only once the reply arrives, so the test waits
		// for the screen to finish.
		Activity unknown = runner.launch(ProductDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("id", 999));
		runner.runUntil(unknown::isFinishing, 5000);
		assertEquals("Produk tidak ditemukan", toast());

		// more than ten sold: a second page of the "sold" sheet, which fails once and is asked for again
		for (int i = 0; i < 10; i++) {
			AccountJobsTest.post(runner, "order", "auth_username", "budi", "auth_token", "budi-token-0001",
					"voucher_id", "2", "phone", "081234567890", "payment", "balance");
		}
		Thread.sleep(3100); // the server's processing time
		startAppUntil(HomeActivity.class);
		openDetails("Telkomsel 10.000").findViewById(R.id.layoutSold).performClick();
		Dialog sold = ShadowDialog.getLatestDialog();
		RecyclerView rows = sold.findViewById(R.id.recyclerView);
		runner.runUntil(() -> rows.getAdapter().getItemCount() == 10, 5000);
		androidx.core.widget.NestedScrollView scroll = sold.findViewById(R.id.nestedScrollView);
		int closed;
		// Binding port 0 picks a free port, and closing the socket again leaves a port where
		// connections are refused.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(sold.getContext());
		// commit writes the preference synchronously, so the page request that the scroll below
		// starts already uses the dead address.
		settings.edit().putString("base_url", "http://127.0.0.1:" + closed).commit();
		// Scrolling to the content's height minus the viewport's height reaches the end; for
		// example 2000 and 800 give 1200, which asks for the next page.
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
		String noConnection = sold.getContext().getString(R.string.error_connecting);
		runner.runUntil(() -> ShadowToast.getLatestToast() != null && noConnection.equals(toast()), 5000);
		assertEquals(noConnection, toast());
		// With the real address back, scrolling to the top and then to the end again makes a fresh
		// scroll change, so the sheet asks for the failed page once more.
		settings.edit().putString("base_url", runner.server.getBaseUrl()).commit();
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
		// More than ten rows means the retried page was appended below the first.
		runner.runUntil(() -> rows.getAdapter().getItemCount() > 10, 5000);
		assertTrue(rows.getAdapter().getItemCount() > 10);
	}

	/** The "sold" sheet tells its list where each row goes in. */
	@Test
	public void soldSheetRowsInsertedWhereTheyAre() throws Exception {
		signIn("budi", "budi-token-0001");
		startAppUntil(HomeActivity.class);
		openDetails("Telkomsel 10.000").findViewById(R.id.layoutSold).performClick();
		RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
		// The insert positions recorded here must run 0, 1, 2 and so on up to the final count; for
		// 3 rows that is [0, 1, 2].
		List<Integer> inserted = insertedRows(rows);
		runner.runUntil(() -> rows.getAdapter().getItemCount() > 0, 5000);
		assertTrue(rows.getAdapter().getItemCount() > 0);
		assertEquals(IntStream.range(0, rows.getAdapter().getItemCount()).boxed().collect(Collectors.toList()), inserted);
	}

	// Helpers shared with CheckoutJobsTest ------------------------------------------------------

	View screen() {
		// The decor view covers the whole window, toolbar included, not only the content view.
		return runner.current.getWindow().getDecorView();
	}

	/** Runs the app until a view shows the text on the current screen, and returns it. */
	View waitFor(String text) throws Exception {
		// Waits up to 8 s; the assertion message lists the texts on screen so that a failure shows
		// what was there instead.
		runner.runUntil(() -> find(screen(), text) != null, 8000);
		View view = find(screen(), text);
		assertNotNull(text + " in " + texts(screen()), view);
		return view;
	}

	ProductDetailsActivity openDetails(String voucher) throws Exception {
		// The tap goes to the first clickable ancestor of the text; the wait ends only when the
		// details activity has loaded and hidden its progress bar.
		tap(waitFor(voucher));
		runner.runUntil(() -> runner.current instanceof ProductDetailsActivity
				&& runner.current.findViewById(R.id.progressBar).getVisibility() == View.GONE, 8000);
		return (ProductDetailsActivity) runner.current;
	}

	static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The text of the latest CustomToast. */
	static String toast() {
		// Reads the text view inside the toast's custom layout.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	static long favourites(String where) {
		// Each call opens its own helper and closes it with try-with-resources, so the count
		// reflects whatever the app has written by then.
		try (AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication())) {
			return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "favorites", where);
		}
	}

	/** Swipes a row away through the ItemTouchHelper callback the screen attached to its list. */
	static void swipe(RecyclerView list, int position) throws Exception {
		// ItemTouchHelper attaches to the list as an item decoration, so the list's decorations
		// are searched to find it.
		for (int i = 0; i < list.getItemDecorationCount(); i++) {
			if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
				// The private callback is read by reflection and onSwiped is called directly with
				// LEFT, as a finished swipe would call it, without any touch events.
				Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
				field.setAccessible(true);
				((ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i)))
						.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
				return;
			}
		}
		// Reached when the list has no ItemTouchHelper among its decorations.
		throw new AssertionError("no swipe handler");
	}

	/** Taps an overflow item of the screen's toolbar, as the menu does. */
	static void clickMenu(Activity activity, String title) {
		// Only a visible item whose title matches exactly is run, with flags 0, through
		// performItemAction.
		MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())) && item.isVisible()) {
				menu.performItemAction(item, 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Depth-first, so the texts come in view-tree order.
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not shown hides its whole subtree, so none of its texts are collected.
		if (!view.isShown()) return;
		// Empty TextViews are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	static View find(View view, String text) {
		if (!view.isShown()) return null;
		// Exact match on the whole text; the first match in depth-first order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The row of a list that holds the view. */
	static View item(View view) {
		while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
		return view;
	}

	/** Clicks the view, or the nearest parent that listens for clicks. */
	static void tap(View view) {
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		// Climbs from the view to the first ancestor with a click listener, as a row's text
		// usually has none of its own.
		view.performClick();
	}
}
