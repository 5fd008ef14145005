/*
 * Shows the user's saved favorite vouchers as a paged, swipe-to-delete list, with checkout and
 * navigation from each item. onCreate checks the session, opens the local SQLite database, and
 * wires the views. It then reads every favorite voucher id into favoriteIds and requests the first
 * page of voucher details from the API. Scrolling to the bottom of the NestedScrollView asks for
 * the next page, and loadNextPage uses pendingIds to find where that page starts. Removing one
 * favorite is deferred until its undo snackbar closes, while "delete all" and pull-to-refresh
 * clear or reload by restarting the activity.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.w38s.adapter.VoucherListAdapter;
import com.w38s.model.AppSettings;
import com.w38s.model.Payment;
import com.app.network.AppDatabaseHelper;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.network.NavigationHelper;
import com.app.network.SwipeActionDecoration;
import com.app.util.CheckoutDialog;
import com.app.util.ErrorDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContactPickerActivity so the checkout dialog can use its setPhoneInput and
 * requestContactAccess to pick a contact into an input field.
 */
public class FavoritesActivity extends ContactPickerActivity {
     AppSettings session;
     HttpRequester apiClient;
     String animationType;
     SQLiteDatabase database;
     BottomNavigationView bottomNavigation;
     RecyclerView recyclerView;
     GridLayoutManager layoutManager;
     VoucherListAdapter adapter;
     ProgressBar progressBar;
     Context activityContext;
     /**
      * lastDeletedId holds the voucher id waiting to be removed from the database, and 0 means
      * nothing is waiting. currentPage counts pages requested so far, starting at 1. totalPages is
      * set once in onCreate from the favorites row count. prefetchThreshold lets the next page
      * load while the last item is still one position short of the end.
      */
     int lastDeletedId, pageSize = 10, currentPage = 1, totalPages = 0, prefetchThreshold = 1, totalItemCount = 0, lastVisibleItem = 0;
     /**
      * Set when a page request starts and cleared in both request callbacks, so a second page is
      * never requested while one is in flight.
      */
     boolean loading = false;
     /**
      * favoriteIds holds every favorite voucher id in database order. pendingIds holds the ids
      * sent in the latest page request and marks where the next page begins.
      */
     ArrayList<Integer> favoriteIds = new ArrayList<>(), pendingIds = new ArrayList<>();

    /**
     * Deleting a favorite happens in two steps. The row leaves the adapter at once, but the
     * database row is deleted only when the snackbar is dismissed without undo.
     */
    private void setupSwipeToDelete() {
        // Drag directions are 0, so items can't be reordered, and swipes in either horizontal
        // direction delete.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                // The item is read before removal so that undo can put back the same object at the
                // same position.
                final Payment removedItem = adapter.getItem(position);
                adapter.remove(position);
                Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zeroing lastDeletedId makes onDismissed skip the database delete, so
                        // undo only has to restore the adapter row.
                        lastDeletedId = 0;
                        adapter.insert(position, removedItem);
                    }
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // The delete uses the id stored by onShown, so it runs only when the
                        // snackbar was shown and undo was not pressed.
                        if (lastDeletedId != 0) {
                            database.delete("favorites", "voucher_id=" + lastDeletedId, null);
                            // If this removed the last favorite, the empty-state view is shown.
                            if (DatabaseUtils.queryNumEntries(database, "favorites") == 0) {
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
                        // Brings the bottom navigation back once the snackbar is gone.
                        bottomNavigation.animate().translationY(0).alpha(1f).setListener(null);
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        super.onShown(transientBottomBar);
                        // The pending id is recorded only once the snackbar is visible.
                        lastDeletedId = removedItem.getId();
                        // Slides the bottom navigation down by its own height so it does not cover
                        // the snackbar.
                        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1f).setListener(null);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger-colored background and the delete icon behind the row being
                // swiped. super then moves the row by dX.
                SwipeActionDecoration.Builder decoration = new SwipeActionDecoration.Builder(activityContext, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                decoration.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.danger));
                decoration.setIconRes(R.drawable.ic_delete_forever_white_24dp);
                decoration.build().draw();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    /**
     * Asks for confirmation before wiping every favorite.
     */
    private void showDeleteAllDialog() {
        { // ask before clearing all favorites
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activityContext);
            dialog.setTitle(R.string.delete_all).setMessage(getString(R.string.clear_favorite_message)).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // do nothing
                }
            }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Null where clause and null arguments delete every row in the favorites
                    // table.
                    database.delete("favorites", null, null);
                    CustomToast.makeToast(activityContext, getString(R.string.favorites_deleted_all), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                    // Restarts the activity with an empty animation extra, which matches neither
                    // "right" nor "left", so no custom transition runs and the new instance
                    // reloads from the now-empty table.
                    startActivity(getIntent().putExtra("animation", ""));
                    finish();
                }
            }).show();
        }
    }

    /**
     * Fills favoriteIds in the query's order, which is last_order ascending and then id
     * descending. Pages are cut from this list, so this order is also the display order.
     */
    private void loadFavoriteIds() {
        { // read favorites ids from the local database
            Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
            int favoritesCount = cursor.getCount();
            // On an empty result the count is 0 and the loop body never runs, so moving to the
            // first row is harmless.
            cursor.moveToFirst();
            for (int i = 0; i < favoritesCount; i++) {
                favoriteIds.add(cursor.getInt(cursor.getColumnIndex("voucher_id")));
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Builds one page of ids from favoriteIds and requests those vouchers from the API. Results
     * are appended to the adapter in the order the response returns them.
     */
    private void loadNextPage() {
        // With no favorites nothing is requested, and the shimmer and empty view stay as onCreate
        // left them.
        if (favoriteIds.size() == 0) return;
        int start = 0;
        if (pendingIds.size() != 0) {
            // The next page starts just after the last id of the previous page. For example, with
            // pageSize 10 the first call starts at index 0 and sends indices 0 to 9. The next call
            // finds pendingIds' last id at index 9 and starts at 10.
            start = 1 + favoriteIds.indexOf(pendingIds.get(pendingIds.size() - 1));
            pendingIds.clear();
        }
        int size = favoriteIds.size();
        StringBuilder ids = new StringBuilder();
        // Indices past the end of the list are skipped, so the last page can be shorter than
        // pageSize. The pendingIds size check stops the page at pageSize ids.
        for (int i = start; i < start + pageSize; i++) {
            if (i < size) {
                if (pendingIds.size() < pageSize) {
                    pendingIds.add(favoriteIds.get(i));
                    // Each id is written with a leading comma, so the parameter looks like
                    // ",5,9,2" and always begins with a comma.
                    ids.append(",").append(favoriteIds.get(i));
                } else {
                    break;
                }
            }
        }
        { // request the vouchers of this page from the api
            Map<String, String> params = session.getAuthParams();
            // The page's ids go into a nested request parameter named vouchers_by_id, and the
            // response is read back under the same key.
            params.put("requests[vouchers_by_id][id]", ids.toString());
            apiClient.sendRequest(session.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
                @Override
                public void onError(String error) {
                    // The shimmer placeholder covers only the first load. Later pages show
                    // progressBar instead.
                    if (currentPage == 1) {
                        ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                    }
                    ErrorDialog.showErrorDialog(activityContext, error, false);
                    // Clearing loading and hiding the progress bar lets the scroll listener
                    // request another page later.
                    loading = false;
                    bottomNavigation.animate().translationY(0).alpha(1f).setListener(null);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(String response) {
                    if (currentPage == 1) {
                        ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The response has two success flags: one for the whole call and one for
                        // the vouchers_by_id sub-request. Each failure shows its own message.
                        if (jsonObject.getBoolean("success")) {
                            if (jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                                JSONArray jsonArray = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                                Map<String, String> descriptionMap = new HashMap<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject productObject = jsonArray.getJSONObject(i);
                                    // Any returned voucher whose id is not among this page's
                                    // pendingIds is removed from the favorites table. It is still
                                    // added to the list below.
                                    if (!pendingIds.contains(productObject.getInt("id"))) {
                                        database.delete("favorites", "voucher_id=" + productObject.getInt("id"), null);
                                    }
                                    if (productObject.has("description")) {
                                        // Descriptions are keyed by voucher id as a string and
                                        // saved in one batch after the loop.
                                        descriptionMap.put(String.valueOf(productObject.getInt("id")), productObject.getString("description"));
                                    }
                                    Payment productModel = new Payment();
                                    productModel.setId(productObject.getInt("id"));
                                    productModel.setCode(productObject.getString("code"));
                                    productModel.setName(productObject.getString("name"));
                                    productModel.setImage(productObject.getString("image_thumbnail"));
                                    productModel.setPrice(productObject.getInt("price"));
                                    productModel.setPriceStr(productObject.getString("price_str"));
                                    productModel.setShipping(productObject.getInt("shipping"));
                                    productModel.setWeight(productObject.getInt("weight"));
                                    productModel.setMinQty(productObject.getInt("min_qty"));
                                    productModel.setMaxQty(productObject.getInt("max_qty"));
                                    productModel.setProductId(productObject.getString("product_id"));
                                    productModel.setProviderId(productObject.getJSONObject("provider").getInt("id"));
                                    productModel.setProviderName(productObject.getJSONObject("provider").getString("name"));
                                    // Each parsed voucher is appended as a Payment. The
                                    // missing-key checks in getString and getInt throw
                                    // JSONException, which stops the loop and shows the error
                                    // dialog. Items already added stay in the list.
                                    adapter.add(productModel);
                                }
                                if (descriptionMap.size() > 0) {
                                    session.saveVoucherDescriptions(descriptionMap);
                                }
                            } else {
                                ErrorDialog.showErrorDialog(activityContext, jsonObject.getJSONObject("vouchers_by_id").getString("message"), false);
                            }
                        } else {
                            ErrorDialog.showErrorDialog(activityContext, jsonObject.getString("message"), false);
                        }
                    } catch(JSONException ex) {
                        ErrorDialog.showErrorDialog(activityContext, ex.getMessage(), false);
                    }
                    // Runs after success and after every error branch inside the try, so the
                    // loading state and bottom bar are always restored.
                    loading = false;
                    bottomNavigation.animate().translationY(0).alpha(1f).setListener(null);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Taps on the favorites tab are ignored because this activity is already that screen. Every
     * other item is handed to NavigationHelper.
     */
    public void menuClickListener(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.navb_favorite) {
            NavigationHelper.navigate(activityContext, menuItem);
        }
    }

    /**
     * Plays the reverse of the entry transition: an activity that came in from the right leaves to
     * the left, and the other way round.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (this.animationType.equals("right")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (this.animationType.equals("left")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        activityContext = this;
        session = AppSettings.getInstance(this);
        // Without a stored username and token, the user is sent to login. The return skips the
        // rest of setup.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        apiClient = new HttpRequester(this);
        animationType = getIntent().getStringExtra("animation");
        // Defaulting to "none" keeps the equals calls here and in onBackPressed from failing when
        // no extra was passed.
        if (animationType == null) animationType = "none";
        if (animationType.equals("right")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else if (animationType.equals("left")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        { // initialize the sqlite database
            AppDatabaseHelper databaseHelper = new AppDatabaseHelper(activityContext);
            database = databaseHelper.getReadableDatabase();
            long favoritesCount = DatabaseUtils.queryNumEntries(database, "favorites");
            // Page count comes from the row count. For example, 23 favorites with pageSize 10
            // gives ceil(2.3) = 3 pages.
            totalPages = (int) Math.ceil((double) favoritesCount / pageSize);
            // An empty table shows the empty view and hides the scrolling list.
            if (favoritesCount == 0) {
                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
            }
        }
        { // highlight the favorite section
            bottomNavigation = findViewById(R.id.navigation_bottom);
            Menu bottomMenu = bottomNavigation.getMenu();
            bottomMenu.findItem(R.id.navb_favorite).setChecked(true);
            // set the font
            for (int i = 0; i < bottomMenu.size(); i++) {
                MenuItem menuItem = bottomMenu.getItem(i);
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        applyBoldFont(subMenu.getItem(j));
                    }
                }
                applyBoldFont(menuItem);
            }
        }
        { // pull to refresh restarts the activity
            progressBar = findViewById(R.id.progressBar);
            SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh works by restarting the activity with no transition, so favorites
                    // and page state are rebuilt from scratch.
                    startActivity(getIntent().putExtra("animation", ""));
                    finish();
                }
            });
        }
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        { // set up the layout manager, recycler for the main product list
            recyclerView = findViewById(R.id.recyclerView);
            // The layout manager depends on whether images are shown, and the options menu
            // replaces it when that setting changes.
            layoutManager = session.createLayoutManager(session.isShowImages());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter = new VoucherListAdapter(activityContext);
            adapter.setOnItemClickListener(new VoucherListAdapter.ProductListClickListener() {
                @Override
                public void onItemClick(int position) {
                    Intent intent = new Intent(activityContext, ProductDetailsActivity.class);
                    // The chosen Payment goes to the details screen as an intent extra.
                    intent.putExtra("productModel", adapter.getItem(position));
                    startActivity(intent);
                }

                @Override
                public void onBuyClick(int position) {
                    // Phone number and customer id are cleared so the dialog starts with empty
                    // fields.
                    CheckoutDialog checkoutDialog = new CheckoutDialog(FavoritesActivity.this);
                    checkoutDialog.setProduct(adapter.getItem(position));
                    checkoutDialog.setPhoneNumber(null);
                    checkoutDialog.setCustomerId(null);
                    checkoutDialog.setOrderListener(new CheckoutDialog.OrderListener() {
                        @Override
                        public void onPhoneEndIconClick(TextInputEditText phoneInput) {
                            // Both end icons send their own input field through setPhoneInput
                            // before asking for contact access.
                            setPhoneInput(phoneInput);
                            requestContactAccess();
                        }

                        @Override
                        public void onCustomerIdEndIconClick(TextInputEditText customerIdInput) {
                            setPhoneInput(customerIdInput);
                            requestContactAccess();
                        }

                        @Override
                        public void onMessage(String message) {
                            ErrorDialog.showErrorDialog(activityContext, message, false);
                        }

                        @Override
                        public void onTransactionCreated(int transactionId) {
                            Intent intent = new Intent(activityContext, TransactionDetailsActivity.class);
                            intent.putExtra("id", transactionId);
                            startActivity(intent);
                            // After an order succeeds the details screen opens and this activity
                            // closes.
                            finish();
                        }
                    });
                    checkoutDialog.show();
                }
            });
            recyclerView.setAdapter(adapter);
            // Swipe handling is attached only after the adapter is set, because onSwiped reads
            // items from it.
            setupSwipeToDelete();
        }
        { // load the next page when scrolled to the bottom
            nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Fires only at the exact bottom, where scrollY equals the content height
                    // minus the viewport height.
                    if (scrollY == (nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight())) {
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // For example, with 10 items loaded and position 9 last visible, 10 <= 9 +
                        // 1 holds, so page 2 loads if totalPages > 1. The loading flag blocks
                        // repeated triggers while a request is running.
                        if (currentPage < totalPages && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                            loading = true;
                            // currentPage goes up before the request. Its only other use is the
                            // first-page shimmer check in the callbacks.
                            currentPage++;
                            loadNextPage();
                            progressBar.setVisibility(View.VISIBLE);
                            bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1f).setListener(null);
                        }
                    }
                }
            });
        }
        // The ids must be loaded before the first page request, which slices favoriteIds.
        loadFavoriteIds();
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The show/hide image toggle appears only when the session allows it. The two items swap
        // visibility, so only one is visible at a time.
        if (session.isShowHideImage()) {
            final MenuItem showItem = menu.add(getString(R.string.show_images));
            showItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            final MenuItem hideItem = menu.add(getString(R.string.hide_images));
            hideItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            showItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showItem.setVisible(false);
                    hideItem.setVisible(true);
                    session.setShowImages(true);
                    CustomToast.makeToast(activityContext, getString(R.string.image_showing), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    // layoutManager is a field, so the scroll listener reads the new manager's
                    // item counts after the swap.
                    layoutManager = session.createLayoutManager(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(true);
                    return true;
                }
            });
            hideItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    hideItem.setVisible(false);
                    showItem.setVisible(true);
                    session.setShowImages(false);
                    CustomToast.makeToast(activityContext, getString(R.string.image_hidden), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    layoutManager = session.createLayoutManager(false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(false);
                    return true;
                }
            });
            // The initial visibility matches the stored setting, hiding whichever action is
            // already in effect.
            if (session.isShowImages()) {
                showItem.setVisible(false);
            } else {
                hideItem.setVisible(false);
            }
        }
        // "Delete all" is always added, whatever the image setting.
        menu.add(getString(R.string.delete_all)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showDeleteAllDialog();
                return true;
            }
        });
        return true;
    }
}
