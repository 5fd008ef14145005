/*
 * Lists the user's transactions under one tab per status and lets the user narrow them with a
 * bottom-sheet filter. onCreate requires a session and reads the filter from the intent extras
 * into a single object shared by every tab's fragment. It also marks the transactions item in the
 * bottom navigation. The options menu's filter button opens the sheet, whose apply and reset
 * buttons both rebuild this screen through applyFilter with new extras, so nothing is filtered in
 * place.
 */
package com.w38s;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.app.network.NavigationHelper;
import com.app.notification.TransactionListFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.w38s.model.Address;
import com.w38s.model.ProductDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The transactions tab: one TransactionListFragment per status, all sharing one filter (product,
 * sid, date range as dd-MM-yyyy). Applying the filter restarts the screen with the filter as
 * extras, as BalanceActivity does. The fragments look up progressBar and navigation_bottom here.
 */
public class TransactionsActivity extends BaseActivity {

    /**
     * Status sent as requests[transactions][status] ("all" sends none) and its tab title.
     */
    private static final String[] STATUSES = {"all", "waiting_payment", "in_process", "success", "refund", "expired", "cancel"};
    /**
     * Parallel to STATUSES: entry i is the title of tab i. Both arrays must keep the same length
     * and order, or the tab loop in onCreate reads past the end of this one.
     */
    private static final int[] TITLES = {R.string.all, R.string.transactions_tab_waiting_payment, R.string.transactions_tab_in_process,
            R.string.transactions_tab_success, R.string.transactions_tab_refund, R.string.transactions_tab_expired, R.string.transactions_tab_cancel};

    /**
     * Read from the extras in onCreate and handed to every tab, so all tabs show the same filter.
     */
    Address filter;
    String animation;

    public void menuClickListener(MenuItem item) {
        // Tapping the transactions item does nothing, since this screen is already shown; every
        // other item is handed to NavigationHelper.
        if (item.getItemId() != R.id.navb_transaksi) NavigationHelper.navigate(context, item);
    }

    private void applyFilter(String product, String sid, String fromDate, String toDate) {
        // Reusing the current intent keeps any other extras. The empty animation value matches
        // neither right nor left, so the restarted screen opens and closes without a slide.
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra("produk", product);
        intent.putExtra("sid", sid);
        intent.putExtra("from_date", fromDate);
        intent.putExtra("to_date", toDate);
        startActivity(intent);
        // Finishing after starting leaves only the filtered copy on the back stack.
        finish();
    }

    private void pickDate(final TextInputEditText field) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Months start from 0, so 1 is added; day 7 of month index 0 becomes 07-01
                // followed by the four-digit year. Locale.US keeps the digits ASCII in any device
                // language.
                field.setText(String.format(Locale.US, "%02d-%02d-%04d", dayOfMonth, month + 1, year));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The picker opens on today, and no later day can be chosen.
        picker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        picker.show();
    }

    private void showFilterDialog() {
        final View view = View.inflate(context, R.layout.transaction_filter_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);

        // Entry 0 is "all products" (no product filter); entry i is products[i - 1].
        final ArrayList<ProductDetail> products = appConfig.getProducts();
        final ArrayList<String> names = new ArrayList<>();
        names.add(getString(R.string.transactions_filter_all_products));
        // A one-element array lets the anonymous listener replace the choice. It starts at the
        // current filter, so applying without picking keeps the product as it was.
        final String[] product = {filter.getProduct()};
        AutoCompleteTextView productInput = view.findViewById(R.id.product);
        String selected = names.get(0);
        for (ProductDetail p : products) {
            names.add(p.getName());
            // Falls back to the all-products entry when no id matches; when ids are equal, the
            // last match's name is shown.
            if (p.getId().equals(product[0])) selected = p.getName();
        }
        productInput.setText(selected);
        productInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        productInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 clears the product filter; any other position is shifted by one to
                // skip that entry.
                product[0] = position == 0 ? "" : products.get(position - 1).getId();
            }
        });

        final TextInputEditText sid = view.findViewById(R.id.sid);
        final TextInputEditText fromDate = view.findViewById(R.id.sDate1);
        final TextInputEditText toDate = view.findViewById(R.id.sDate2);
        sid.setText(filter.getSid());
        fromDate.setText(filter.getFromDate());
        toDate.setText(filter.getToDate());
        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(fromDate);
            }
        });
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(toDate);
            }
        });
        view.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.sButton1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The sid is trimmed, while the date texts are passed as they stand.
                applyFilter(product[0], sid.getText() == null ? "" : sid.getText().toString().trim(),
                        fromDate.getText() == null ? "" : fromDate.getText().toString(),
                        toDate.getText() == null ? "" : toDate.getText().toString());
            }
        });
        view.findViewById(R.id.sButton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reset sends four empty values, which also hides the badge on the restarted
                // screen.
                applyFilter("", "", "", "");
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Each exit animation mirrors the one used on entry in onCreate.
        if (animation.equals("right")) overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        else if (animation.equals("left")) overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen closes and the login screen opens; return skips the setup
        // below.
        if (appConfig.getToken().isEmpty() || appConfig.getUsername().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        setContentView(R.layout.transactions_activity);
        animation = getIntent().getStringExtra("animation");
        if (animation == null) animation = "none";
        if (animation.equals("right")) overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        else if (animation.equals("left")) overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        filter = new Address();
        filter.setProduct(getIntent().getStringExtra("produk"));
        filter.setSid(getIntent().getStringExtra("sid"));
        filter.setFromDate(getIntent().getStringExtra("from_date"));
        filter.setToDate(getIntent().getStringExtra("to_date"));

        Menu menu = ((BottomNavigationView) findViewById(R.id.navigation_bottom)).getMenu();
        menu.findItem(R.id.navb_transaksi).setChecked(true);
        // The bold font is applied to every top-level item and to each item of any submenu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) applyBoldFont(subMenu.getItem(j));
            }
            applyBoldFont(item);
        }

        ViewPager viewPager = findViewById(R.id.pager);
        BalanceActivity.PagerAdapter adapter = new BalanceActivity.PagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < STATUSES.length; i++) {
            // Every fragment receives the same filter object together with its own status string.
            adapter.addFragment(new TransactionListFragment(STATUSES[i], filter), getString(TITLES[i]));
        }
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(getString(R.string.filter));
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View actionView = View.inflate(context, R.layout.filter_menu_item, null);
        // The badge stays visible while any of the four filter values is set, marking an active
        // filter.
        if (filter.getProduct().isEmpty() && filter.getSid().isEmpty()
                && filter.getFromDate().isEmpty() && filter.getToDate().isEmpty()) {
            actionView.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        item.setActionView(actionView);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
        return true;
    }
}
