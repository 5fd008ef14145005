package com.w38s;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.network.NavigationHelper;
import com.app.notification.BalanceFragment;
import com.app.util.ErrorDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.LoginCredentials;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Balance history screen with send-balance and date-filter popups. Any change to the transfer or
 * the filter restarts this activity through its own intent, so state that must survive a restart
 * has to travel as intent extras.
 */
public class BalanceActivity extends BaseActivity {

    /**
     * The filter period: the start date and the end date, both as dd-MM-yyyy text. It is shared
     * by reference with every BalanceFragment, so edits in the filter dialog reach them without
     * copying (a fragment that the system restores keeps the copy in its arguments).
     */
    LoginCredentials dateFilter;
    LoadingDialog progressDialog;
    BottomSheetDialog transferDialog;
    String animation;

    /**
     * Returns 0 for text that does not match dd-MM-yyyy, so callers treat 0 as "no usable date"
     * rather than the epoch.
     */
    private long parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            return Objects.requireNonNull(sdf.parse(date)).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * The loading dialog is built once and reused, so repeated submits never stack several
     * dialogs. On success the activity restarts with the animation extra cleared, which reloads
     * the balance and history without a slide transition.
     */
    private void sendBalance(final String user, final String amount, final String note, final String pwd) {
        if (progressDialog == null) {
            final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.build();
        }
        if (!progressDialog.isShowing()) progressDialog.show();
        // All fields go to the send-balance endpoint, including the account password; an empty
        // note is sent as an empty string, never omitted.
        Map<String, String> params = appConfig.getAuthParams();
        params.put("receiver", user);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", pwd);
        params.put("submit", "send");
        new HttpRequester(BalanceActivity.this).sendRequest(appConfig.buildApiUrl("send-balance"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                ErrorDialog.showErrorDialog(context, error, false);
            }

            @Override
            public void onSuccess(String body) {
                progressDialog.dismiss();
                try {
                    final JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.getBoolean("success")) {
                        CustomToast.makeToast(context, jsonObject.getString("message"),
                                Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                        // Reusing getIntent keeps the current filter extras, so the refreshed list
                        // shows the same period. The send sheet closes with this screen.
                        transferDialog.dismiss();
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();
                    } else {
                        ErrorDialog.showErrorDialog(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    // Tampilkan popup transfer
    private void showTransferDialog() {
        // Validation runs only when the send button is pressed. A field that fails gets its error
        // on the surrounding TextInputLayout (parent of parent), and nothing is sent unless all
        // three checks pass.
        final View dialogView = View.inflate(context, R.layout.send_balance_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        transferDialog = dialog;
        dialog.setContentView(dialogView);
        dialog.setOnShowListener(shown -> {
            BottomSheetDialog sheet = (BottomSheetDialog) shown;
            final FrameLayout frameLayout = sheet.findViewById(R.id.design_bottom_sheet);
            if (frameLayout != null) {
                // Expands the sheet to the full height of its content as soon as it is shown, so
                // the lower fields are not hidden below the fold.
                BottomSheetBehavior.from(frameLayout).setPeekHeight(dialogView.getHeight());
            }
            // Tombol close
            dialogView.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
            // Tombol send balance
            dialogView.findViewById(R.id.button).setOnClickListener(view -> {
                // Inisiasi EditText
                final TextInputEditText etUser = dialogView.findViewById(R.id.user);
                final TextInputEditText etAmount = dialogView.findViewById(R.id.amount);
                final TextInputEditText etNote = dialogView.findViewById(R.id.note);
                final TextInputEditText etPassword = dialogView.findViewById(R.id.password);
                // Insialisasi boolean error
                boolean error = false;
                ((TextInputLayout) etUser.getParent().getParent()).setErrorEnabled(false);
                ((TextInputLayout) etAmount.getParent().getParent()).setErrorEnabled(false);
                ((TextInputLayout) etPassword.getParent().getParent()).setErrorEnabled(false);
                // Validasi username
                if (etUser.getText() == null || etUser.getText().length() < 4) {
                    // Length checks only: at least 4 characters for the user, 3 for the amount and
                    // 6 for the password. The amount is never parsed as a number here.
                    error = true;
                    ((TextInputLayout) etUser.getParent().getParent()).setError(getString(R.string.error_username_length));
                }
                // Validasi jumlah balance
                if (etAmount.getText() == null || etAmount.getText().length() < 3) {
                    error = true;
                    ((TextInputLayout) etAmount.getParent().getParent()).setError(getString(R.string.error_transfer_amount));
                }
                // Validasi password
                if (etPassword.getText() == null || etPassword.getText().length() < 6) {
                    error = true;
                    ((TextInputLayout) etPassword.getParent().getParent()).setError(getString(R.string.password_length_helper));
                }
                // Submit send balance
                if (!error) sendBalance(etUser.getText().toString(), etAmount.getText().toString(),
                        (etNote.getText() == null ? "" : etNote.getText().toString()), etPassword.getText().toString());
            });
        });
        // Tampilkan dialog
        dialog.show();
    }

    // Tampilkan popup filter
    private void showFilterDialog() {
        // Both buttons restart the activity with the animation cleared. Filter passes the current
        // period and reset passes empty strings, which onCreateOptionsMenu treats as "no filter"
        // and hides the badge.
        final View dialogView = View.inflate(context, R.layout.balance_filter_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(dialogView);
        dialog.setOnShowListener(shown -> {
            BottomSheetDialog sheet = (BottomSheetDialog) shown;
            final FrameLayout frameLayout = sheet.findViewById(R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(dialogView.getHeight());
            }
            // Inisialisasi filter EditText
            TextInputEditText fromDateInput = dialogView.findViewById(R.id.sDate1);
            TextInputEditText toDateInput = dialogView.findViewById(R.id.sDate2);
            // Tanggal Pengamatan
            fromDateInput.setText(dateFilter.getFromDate());
            toDateInput.setText(dateFilter.getToDate());
            // Event klik Start Date
            fromDateInput.setOnClickListener(new DatePickerClick(fromDateInput, getResources().getString(R.string.from_date)));
            // Event klik End Date
            toDateInput.setOnClickListener(new DatePickerClick(toDateInput, getResources().getString(R.string.to_date)));
            // Tombol close
            dialogView.findViewById(R.id.sClose).setOnClickListener(v -> dialog.dismiss());
            // Tombol Filter
            dialogView.findViewById(R.id.sButton1).setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = getIntent();
                // Matikan animasi
                intent.putExtra("animation", "");
                // Filter periode
                intent.putExtra("s_from_date", dateFilter.getFromDate());
                intent.putExtra("s_to_date", dateFilter.getToDate());
                // Refresh activity
                startActivity(intent);
                finish();
            });
            // Tombol reset
            dialogView.findViewById(R.id.sButton2).setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = getIntent();
                // Matikan animasi
                intent.putExtra("animation", "");
                // Reset filter
                intent.putExtra("s_from_date", "");
                intent.putExtra("s_to_date", "");
                // Refresh activity
                startActivity(intent);
                finish();
            });
            // Event perubahan Date
            fromDateInput.addTextChangedListener(new DateTextWatcher("s_from_date"));
            // Event perubahan Date
            toDateInput.addTextChangedListener(new DateTextWatcher("s_to_date"));
        });
        // Tampilkan dialog
        dialog.show();
    }

    // Navigation menu listener
    public void menuClickListener(MenuItem item) {
        // Cek navigasi
        if (item.getItemId() != R.id.navb_saldo) NavigationHelper.navigate(context, item);
    }

    // ViewPager adapter
    static class PagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * Only the page on screen is moved to the resumed state; fragments and titles are kept in
         * two parallel lists that addFragment keeps the same length.
         */
        PagerAdapter(final FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        /**
         * Fragments and titles must be added in pairs to keep the position indices aligned.
         */
        void addFragment(final Fragment fragment, final String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    // DatePicker klik
    class DatePickerClick implements View.OnClickListener {

        TextInputEditText dateField;
        String label;

        DatePickerClick(final TextInputEditText dateField, final String label) {
            this.dateField = dateField;
            this.label = label;
        }

        /**
         * The previous date is read first, so the calendar opens on it. Clearing the field after
         * also clears the matching dateFilter value through its watcher, so cancelling the picker
         * leaves that end of the range empty.
         */
        @Override
        public void onClick(View v) {
            // Inisiasi kalender
            final CalendarView calendar = new CalendarView(context);
            // Tanggal maksimal
            calendar.setMaxDate(Calendar.getInstance().getTimeInMillis());
            // Tanggal sebelumnya
            long dateSelected;
            // Form tanggal yang diklik
            if (label.equals(getResources().getString(R.string.from_date))) {
                if (!dateFilter.getFromDate().isEmpty()) {
                    dateSelected = parseDate(dateFilter.getFromDate());
                    if (dateSelected != 0) calendar.setDate(dateSelected);
                }
            } else {
                // For the end date, a valid start date becomes the earliest selectable day, so the
                // range cannot be reversed. An unparsable or empty start date sets no lower bound.
                dateSelected = parseDate(dateFilter.getFromDate());
                if (dateSelected != 0) calendar.setMinDate(dateSelected);
                if (!dateFilter.getToDate().isEmpty()) {
                    dateSelected = parseDate(dateFilter.getToDate());
                    if (dateSelected != 0) calendar.setDate(dateSelected);
                }
            }
            // Bersihkan form tanggal
            dateField.setText("");
            // Tampilkan kalender di dialog
            final Dialog pickerDialog = new MaterialAlertDialogBuilder(context).setTitle(label)
                    .setView(calendar).create();
            // The change listener is attached only once the dialog is showing, and the first date
            // change both fills the field and closes the dialog.
            pickerDialog.setOnShowListener(dia -> calendar.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                String d = String.valueOf(dayOfMonth);
                // CalendarView months are zero-based, hence the +1. Day and month are zero-padded
                // to match the dd-MM-yyyy pattern parseDate expects, e.g. day 5 of month index 2
                // in 2023 gives "05-03-2023".
                String m = String.valueOf(month + 1);
                String y = String.valueOf(year);
                // Tulis dan tambah 0
                String date = (d.length() == 1 ? "0" + d : d) + "-" +
                        (m.length() == 1 ? "0" + m : m) + "-" + y;
                // Tampilkan tanggal terpilih ke EditText terkait
                dateField.setText(date);
                // Tutup dialog
                dia.dismiss();
            }));
            // Tampilkan dialog
            pickerDialog.show();
        }
    }

    // Event berubahnya isi EditText
    class DateTextWatcher implements TextWatcher {

        /**
         * The key selects which end of dateFilter this field writes. Any key other than
         * s_from_date or s_to_date is ignored.
         */
        String filterKey;

        DateTextWatcher(final String key) {
            this.filterKey = key;
        }

        @Override
        public void afterTextChanged(Editable editable) {

            switch (filterKey) {
                case "s_from_date":
                    dateFilter.setFromDate(editable.toString());
                    break;
                case "s_to_date":
                    dateFilter.setToDate(editable.toString());
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }

    @Override
    public void onBackPressed() {
        // The exit animation is the mirror of the entry one chosen in onCreate, so the screen
        // slides back the way it came.
        super.onBackPressed();
        // Animasi keluar activity
        if (animation.equals("right")) overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        else if (animation.equals("left")) overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);
        // Cek login
        if (appConfig.getToken().isEmpty() || appConfig.getUsername().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Inisialisasi animasi
        animation = getIntent().getStringExtra("animation");
        // Konfigurasi animasi
        if (animation == null) animation = "none";
        // Berlaku untuk activity sebelumnya
        if (animation.equals("right")) overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        else if (animation.equals("left")) overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // Inisiasi toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        // Saldo akun
        TextView accountBalance = findViewById(R.id.accountBalance);
        // Shows the cached balance text, or a placeholder if none has been stored yet, until the
        // server's balance arrives.
        accountBalance.setText(appConfig.getPreferences().getString("balance_str", getString(R.string.dot3)));
        Map<String, String> params = appConfig.getAuthParams();
        params.put("requests[0]", "account");
        new HttpRequester(this).sendRequest(appConfig.buildApiUrl("get"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String response) { }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        String balance = jsonObject.getJSONObject("account").getJSONObject("results").getString("balance_str");
                        accountBalance.setText(balance);
                        appConfig.getPreferences().edit().putString("balance_str", balance).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Cek popup; the sheet opens once, not again when this intent restarts the screen
        boolean showPopup = getIntent().getBooleanExtra("transfer", false);
        getIntent().removeExtra("transfer");
        if (showPopup) showTransferDialog();
        // Floating action button
        FloatingActionButton fab = findViewById(R.id.addBalance);
        fab.setColorFilter(Color.WHITE);
        fab.setOnClickListener(view -> startActivity(new Intent(context, DepositActivity.class)));
        // Filter pencarian
        dateFilter = new LoginCredentials();
        // Missing extras leave these fields null; the getters answer "" for null, which the empty
        // checks in the menu and the date picker rely on.
        dateFilter.setFromDate(getIntent().getStringExtra("s_from_date"));
        dateFilter.setToDate(getIntent().getStringExtra("s_to_date"));
        // Inisiasi navigation
        Menu menu = ((BottomNavigationView) findViewById(R.id.navigation_bottom)).getMenu();
        // Pilih menu balance
        menu.findItem(R.id.navb_saldo).setChecked(true);
        // Set semua menubar menjadi bold
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Set submenu dari menu
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyBoldFont(subMenuItem);
                }
            }
            // Set bold untuk menu item
            applyBoldFont(item);
        }
        // Inisialisasi viewpager dan tab
        final ViewPager viewPager = findViewById(R.id.pager);
        final TabLayout tabs = findViewById(R.id.tabs);
        // Inisiasi viewpager adapter
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        // Tambah fragment
        adapter.addFragment(new BalanceFragment("all", dateFilter), getString(R.string.all));
        adapter.addFragment(new BalanceFragment("debet", dateFilter), getString(R.string.debit));
        adapter.addFragment(new BalanceFragment("kredit", dateFilter), getString(R.string.credit));
        // Tambahkan ke viewpager
        viewPager.setAdapter(adapter);
        // Siapkan tab
        tabs.setupWithViewPager(viewPager);
        // The tab strip's first child holds one view group per tab. The text views inside are made
        // bold directly because setupWithViewPager has just built them from the adapter titles.
        final ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        final int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            final ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            final int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                final View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    // Buat menu toolbar
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem sendBalance = menu.add(getString(R.string.send_balance));
        // Tampilkan menu sebagai action bar
        sendBalance.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Atur icon menu
        sendBalance.setIcon(R.drawable.ic_send_white);
        // Atur event klik
        sendBalance.setOnMenuItemClickListener(item -> {
            showTransferDialog();
            return true;
        });
        // Filter menu
        MenuItem filter = menu.add(getString(R.string.filter));
        // Tampilkan menu sebagai action bar
        filter.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Atur tampilan menu
        View actionView = View.inflate(context, R.layout.filter_menu_item, null);
        // Sembunyikan badge jika filter kosong
        if (dateFilter.getFromDate().isEmpty() && dateFilter.getToDate().isEmpty()) {
            actionView.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        filter.setActionView(actionView);
        // Atur event klik
        actionView.setOnClickListener(v -> showFilterDialog());
        return true;
    }
}
