/*
 * Builds the account screen's navigation menu. On first view creation it loads a typeface, wires
 * the fixed items to their screens and shows row counts from the local favorites and
 * shipping_address tables. The host then pushes data in through setBalanceText,
 * setTransactionText, setNotificationCount, setAccount and addDynamicMenuItems. All of these
 * except setAccount go through menu, which exists only after onCreateView has run, so they must be
 * called after it. addDynamicMenuItems appends links from a JSON array of url and label objects,
 * then the settings and exit items.
 */
package com.w38s.ui.account;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.hpulsa.android.R;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.NotificationsActivity;
import com.w38s.SettingsActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionsActivity;
import com.w38s.model.Account;
import com.w38s.model.AppSettings;
import com.app.network.AppDatabaseHelper;
import com.app.network.MenuIconProvider;
import com.app.network.StyledTypefaceSpan;
import com.app.util.LogoutDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMenuFragment extends Fragment {
    /**
     * Set in onCreateView from the NavigationView; it is null before that, so every method that
     * looks up items throws if called earlier.
     */
    private Menu menu;
    private View rootView;
    /**
     * Null until setAccount; the settings item does nothing while it is null.
     */
    private Account account;
    private AppSettings settings;
    private Typeface typeface;

    /**
     * Rebuilds the item's title as a SpannableString that carries one StyledTypefaceSpan, built
     * from the cached typeface and covering index 0 to the title's length.
     */
    private void applyTypeface(MenuItem item) {
        SpannableString spannableString = new SpannableString(item.getTitle());

        spannableString.setSpan(new StyledTypefaceSpan("", typeface), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        item.setTitle(spannableString);
    }

    /**
     * Attaches click listeners that start the transactions, balance, notifications, favorites and
     * shipping address screens, and shows the favorites and shipping address row counts in those
     * items' action views. Needs menu and typeface to be set already.
     */
    private void bindMenuItems() {
        MenuItem transactionMenuItem = menu.findItem(R.id.transaction);
        transactionMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clickedItem) {
                Intent intent = new Intent(getContext(), TransactionsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        MenuItem balanceMenuItem = menu.findItem(R.id.balance);
        balanceMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), BalanceActivity.class);
                startActivity(intent);
                return true;
            }
        });

        MenuItem notificationMenuItem = menu.findItem(R.id.notification);
        notificationMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), NotificationsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // Both counts come from one readable database handle, which is closed only after the
        // second count has been read.
        AppDatabaseHelper databaseHelper = new AppDatabaseHelper(getContext());
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        MenuItem favoritesMenuItem = menu.findItem(R.id.favorite);
        // The action views are cast to TextView; the menu layout must supply TextView action views
        // for these items, or the cast throws.
        TextView favoritesActionView = (TextView) favoritesMenuItem.getActionView();
        favoritesActionView.setGravity(Gravity.CENTER_VERTICAL);
        favoritesActionView.setTextColor(getResources().getColor(R.color.black));
        // queryNumEntries counts all rows of the table; for example, 3 saved favorites shows "3".
        favoritesActionView.setText(String.valueOf(DatabaseUtils.queryNumEntries(database, "favorites")));
        favoritesActionView.setTypeface(typeface);
        favoritesMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), FavoritesActivity.class);
                startActivity(intent);
                return true;
            }
        });

        long addressCount = DatabaseUtils.queryNumEntries(database, "shipping_address");
        // Closed here because nothing below reads the database; the address count has already been
        // copied into addressCount.
        database.close();

        MenuItem addressesMenuItem = menu.findItem(R.id.shipping_address);
        // Forces the address item visible, whatever its initial visibility in the menu resource.
        addressesMenuItem.setVisible(true);

        TextView addressActionView = (TextView) addressesMenuItem.getActionView();
        addressActionView.setGravity(Gravity.CENTER_VERTICAL);
        addressActionView.setTextColor(getResources().getColor(R.color.black));
        addressActionView.setText(String.valueOf(addressCount));
        addressActionView.setTypeface(typeface);
        addressesMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getContext(), ShippingAddressActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Shows balance as given, in black with the cached typeface; no formatting is applied here.
     */
    public void setBalanceText(String balance) {
        MenuItem balanceMenuItem = menu.findItem(R.id.balance);

        TextView balanceActionView = (TextView) balanceMenuItem.getActionView();
        balanceActionView.setGravity(Gravity.CENTER_VERTICAL);
        balanceActionView.setTextColor(getResources().getColor(R.color.black));
        balanceActionView.setText(balance);
        balanceActionView.setTypeface(typeface);
    }

    /**
     * Appends one item per entry of navigationItems, each with its label, an icon that
     * MenuIconProvider picks from that label, and a click that opens its url. It then appends the
     * settings and exit items, so each call adds another settings and exit pair.
     */
    public void addDynamicMenuItems(JSONArray navigationItems) {
        // An empty array skips straight to the settings and exit items.
        if (navigationItems.length() > 0) {
            try {
                MenuIconProvider iconProvider = new MenuIconProvider(getContext());

                for (int index = 0; index < navigationItems.length(); index++) {
                    JSONObject item = navigationItems.getJSONObject(index);

                    // getString throws JSONException when url or label is missing; the catch below
                    // then ends the loop, keeping the items already added but skipping the rest.
                    String url = item.getString("url");
                    String label = item.getString("label");

                    MenuItem menuItem = menu.add(label);
                    menuItem.setIcon(iconProvider.resolveIcon(label));
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // url is a fresh local in each iteration, so each listener opens its
                            // own entry's link after passing it through settings.resolveUrl.
                            settings.openUrl(settings.resolveUrl(url));
                            return true;
                        }
                    });
                    applyTypeface(menuItem);
                }
            } catch (JSONException e) {
                // Only logged; the settings and exit items below are still added.
                e.printStackTrace();
            }
        }

        MenuItem settingsMenuItem = menu.add(R.string.settings);
        settingsMenuItem.setIcon(R.drawable.ic_settings_black_24dp);

        settingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Without an account the click returns false and no screen opens; Account is
                // Serializable, so it can go into the Intent as the "account" extra.
                if (account != null) {
                    Intent intent = new Intent(getContext(), SettingsActivity.class);
                    intent.putExtra("account", account);

                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        applyTypeface(settingsMenuItem);

        MenuItem logoutMenuItem = menu.add(R.string.exit);
        logoutMenuItem.setIcon(R.drawable.ic_exit_to_app_black_24dp);

        logoutMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Hands the exit flow to LogoutDialog.showLogoutDialog with this fragment's
                // context.
                LogoutDialog.showLogoutDialog(getContext());
                return true;
            }
        });

        applyTypeface(logoutMenuItem);
    }

    /**
     * Zero leaves the action view as it was, so a count shown earlier stays until a nonzero count
     * replaces it; nonzero counts show in the danger color.
     */
    public void setNotificationCount(int count) {
        if (count != 0) {
            MenuItem notificationMenuItem = menu.findItem(R.id.notification);

            TextView notificationActionView = (TextView) notificationMenuItem.getActionView();
            notificationActionView.setGravity(Gravity.CENTER_VERTICAL);
            notificationActionView.setTextColor(getResources().getColor(R.color.danger));
            // Caps the text at two digits: 7 shows "7", and 150 shows "99+".
            notificationActionView.setText(count > 99 ? "99+" : String.valueOf(count));
            notificationActionView.setTypeface(typeface);
        }
    }

    public void setTransactionText(String transaction) {
        MenuItem transactionMenuItem = menu.findItem(R.id.transaction);

        TextView transactionActionView = (TextView) transactionMenuItem.getActionView();
        transactionActionView.setGravity(Gravity.CENTER_VERTICAL);
        transactionActionView.setTextColor(getResources().getColor(R.color.black));
        transactionActionView.setText(transaction);
        transactionActionView.setTypeface(typeface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused afterwards
        if (rootView != null) {
            return rootView;
        }

        // Listeners, counts and typefaces are set up only on this first inflation; later calls
        // return the cached view unchanged. The typeface is loaded once here from the asset path
        // named by R.string.font, so every applyTypeface call reuses one instance.
        Context context = requireContext();
        settings = AppSettings.getInstance(context);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
        rootView = inflater.inflate(R.layout.account_menu_fragment, container, false);

        NavigationView navigationView = rootView.findViewById(R.id.menu);

        for (int index = 0; index < navigationView.getChildCount(); index++) {
            View view = navigationView.getChildAt(index);
            // Turns off the overscroll effect on each direct child view of the NavigationView.
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        menu = navigationView.getMenu();
        // Runs after menu, settings and typeface are assigned, since binding reads the menu and
        // styles the action views with the typeface.
        bindMenuItems();

        // Restyles the titles of every item present now; items added later by addDynamicMenuItems
        // are styled one by one there.
        for (int index = 0; index < menu.size(); index++) {
            applyTypeface(menu.getItem(index));
        }

        bindMenuItems();
        return rootView;
    }

    public void setAccount(Account value) {
        this.account = value;
    }
}
