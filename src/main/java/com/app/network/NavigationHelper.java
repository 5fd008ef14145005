/*
 * Turns a navigation menu selection into starting the matching activity. Bottom-bar items (navb_)
 * also carry an "animation" extra, chosen by comparing the current context's class with the target
 * screen. Top items (navt_) open their screens with no extra. Both switches test the same item id.
 * An id that matches neither leaves the intent null, so nothing is started.
 */
package com.app.network;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.hpulsa.android.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.DepositActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationsActivity;
import com.w38s.TransactionsActivity;

public class NavigationHelper {
    public static void navigate(Context context, MenuItem item){
        Intent intent = null;
        // Exact class comparison means a context that is a subclass of these activities, or a
        // non-activity wrapper, matches none of them and gets no animation extra.
        Class<?> currentClass = context.getClass();
        // The bottom items follow the order Home, Transactions, Balance, Favorites, Account. Going
        // to a screen further right adds "left", and going further left adds "right": Balance to
        // Home gives "right", Home to Account gives "left". Reselecting the current screen adds no
        // extra.
        switch (item.getItemId()) {
            case R.id.navb_home:
                intent = new Intent(context, HomeActivity.class);
                if(currentClass.equals(TransactionsActivity.class) || currentClass.equals(BalanceActivity.class) || currentClass.equals(FavoritesActivity.class) || currentClass.equals(AccountActivity.class))
                    intent.putExtra("animation", "right");
                break;

            case R.id.navb_transaksi:
                intent = new Intent(context, TransactionsActivity.class);
                if(currentClass.equals(HomeActivity.class))
                    intent.putExtra("animation", "left");
                else if(currentClass.equals(BalanceActivity.class) || currentClass.equals(FavoritesActivity.class) || currentClass.equals(AccountActivity.class))
                    intent.putExtra("animation", "right");
                break;

            case R.id.navb_saldo:
                intent = new Intent(context, BalanceActivity.class);
                if(currentClass.equals(AccountActivity.class) || currentClass.equals(FavoritesActivity.class))
                    intent.putExtra("animation", "right");
                else if(currentClass.equals(HomeActivity.class) || currentClass.equals(TransactionsActivity.class))
                    intent.putExtra("animation", "left");
                break;

            case R.id.navb_favorite:
                intent = new Intent(context, FavoritesActivity.class);
                if(currentClass.equals(AccountActivity.class))
                    intent.putExtra("animation", "right");
                else if(currentClass.equals(HomeActivity.class) || currentClass.equals(TransactionsActivity.class) || currentClass.equals(BalanceActivity.class))
                    intent.putExtra("animation", "left");
                break;

            case R.id.navb_akun:
                intent = new Intent(context, AccountActivity.class);
                if(currentClass.equals(HomeActivity.class) || currentClass.equals(TransactionsActivity.class) || currentClass.equals(BalanceActivity.class) || currentClass.equals(FavoritesActivity.class))
                    intent.putExtra("animation", "left");
                break;
        }

        switch (item.getItemId()) {
            case R.id.navt_deposit:
                intent = new Intent(context, DepositActivity.class);
                break;

            case R.id.navt_saldo:
                // The top bar's balance entry opens the same BalanceActivity as navb_saldo, but
                // without an animation extra.
                intent = new Intent(context, BalanceActivity.class);
                break;

            case R.id.navt_notifikasi:
                intent = new Intent(context, NotificationsActivity.class);
                break;
        }
        if(intent != null)
            context.startActivity(intent);
    }
}
