/*
 * Edits the profile of an Account passed as a serializable intent extra and posts it to the
 * update-profile endpoint. onCreate fills the inputs, splitting the stored one-line address back
 * into address, city, province, postal code and country, then attaches suggestion lists and
 * watchers. selectedProvinceIndex links the province list to the regions' city lists: it is set
 * from the parsed address or by CityResetRunnable, and read by updateCityAdapter. saveProfile
 * validates every field, marks errors on the enclosing TextInputLayout and sends only when all
 * pass.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.w38s.dialog.LoadingDialog;
import com.w38s.model.Account;
import com.w38s.model.Catalog;
import com.w38s.model.City;
import com.app.network.CustomToast;
import com.app.network.HttpRequester;
import com.app.util.ErrorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {
    Account account;
    /**
     * Holds the region names in region order, so one index picks both a province name here and its
     * Catalog in regions.
     */
    ArrayList<String> provinces;
    ArrayList<Catalog> regions;
    private String[] genders;

    TextInputEditText nameInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    AutoCompleteTextView genderInput;
    AutoCompleteTextView countryInput;
    AutoCompleteTextView provinceInput;
    AutoCompleteTextView cityInput;
    TextInputEditText postalCodeInput;
    TextInputEditText addressInput;

    /**
     * -1 means no known province; any other value indexes both provinces and regions.
     */
    int selectedProvinceIndex = -1;

    /**
     * Debounce timer for country edits: onTextChanged cancels the pending one and afterTextChanged
     * schedules a fresh one.
     */
    Timer countryTimer;

    /**
     * Checks every field without stopping at the first failure, so all invalid fields show their
     * errors at once; the request is built only when none failed.
     */
    private void saveProfile() {
        String fullName = Objects.requireNonNull(nameInput.getText()).toString();
        boolean error = false;
        if (fullName.length() < 3 || fullName.length() > 32) {
            error = true;
            // Two getParent steps reach the TextInputLayout wrapping the input, where the message
            // shows; the focus listener in onCreate turns it off again.
            TextInputLayout parent = (TextInputLayout) nameInput.getParent().getParent();
            parent.setErrorEnabled(true);
            parent.setError(getString(R.string.error_full_name_length));
        }

        // Jenis Kelamin
        String gender = genderInput.getText().toString();
        // Gender must equal one of the two localized labels exactly, so free text not picked from
        // the list fails.
        if (!Arrays.asList(genders).contains(gender)) {
            error = true;
            TextInputLayout parent = (TextInputLayout) genderInput.getParent().getParent();
            parent.setErrorEnabled(true);
            parent.setError(getString(R.string.error_gender));
        }

        // Negara
        String country = countryInput.getText().toString().trim();
        if (country.length() < 3 || country.length() > 32) {
            error = true;
            TextInputLayout parent = (TextInputLayout) countryInput.getParent().getParent();
            parent.setErrorEnabled(true);
            parent.setError(getString(R.string.error_country_length));
        }

        // Provinsi
        String province = provinceInput.getText().toString().trim();
        // Commas become spaces because the saved address is comma-joined and onCreate splits it on
        // commas; a city like "Bandung, Kota" would make four parts and the address would not load
        // back.
        province = province.replace(",", " ");
        if (province.length() < 3 || province.length() > 32) {
            error = true;
            TextInputLayout parent = (TextInputLayout) provinceInput.getParent().getParent();
            parent.setErrorEnabled(true);
            parent.setError(getString(R.string.error_province_length));
        }

        // Kota
        String city = cityInput.getText().toString().trim();
        city = city.replace(",", " ");
        if (city.length() < 3 || city.length() > 32) {
            error = true;
            TextInputLayout parent = (TextInputLayout) cityInput.getParent().getParent();
            parent.setErrorEnabled(true);
            parent.setError(getString(R.string.error_city_length));
        }

        // Kode POS
        String postalCode = Objects.requireNonNull(postalCodeInput.getText()).toString().trim();
        postalCode = postalCode.replace(",", " ");
        // Exactly five characters matches the six-character tail, code plus one space, that
        // onCreate cuts off the saved address.
        if (postalCode.length() != 5) {
            error = true;
            TextInputLayout parent = (TextInputLayout) postalCodeInput.getParent().getParent();
            parent.setErrorEnabled(true);
            parent.setError(getString(R.string.error_postal_code_length));
        }

        // Alamat
        String address = Objects.requireNonNull(addressInput.getText()).toString().trim();
        address = address.replace(",", " ");
        if (address.length() < 3 || address.length() > 32) {
            error = true;
            TextInputLayout parent = (TextInputLayout) addressInput.getParent().getParent();
            parent.setErrorEnabled(true);
            parent.setError(getString(R.string.error_address_length));
        }

        if (error) {
            return;
        }

        Map<String, String> params = appConfig.getAuthParams();
        params.put("nama", fullName);
        // The server gets fixed English values; since validation allowed only the two labels,
        // anything not the male label is the female one.
        params.put("jenis_kelamin", (gender.equals(getString(R.string.male)) ? "male" : "female"));
        // Builds the one line that onCreate parses back; hyphens in province and country become
        // spaces so the last comma part splits on '-' into exactly two pieces.
        params.put("alamat", (address + ", " + city + ", " + province.replace("-", " ") + " " + postalCode + " - " + country.replace("-", " ")).trim());
        params.put("nomor_hp", Objects.requireNonNull(phoneInput.getText()).toString().trim());

        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();

        // The dialog cannot be cancelled, so it stays up until one of the callbacks below
        // dismisses it.
        loadingDialog.show();

        HttpRequester api = new HttpRequester(this);
        api.sendRequest(appConfig.buildApiUrl("update-profile"), params, new HttpRequester.RequestListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                // With a null message the dialog is only dismissed and nothing else is shown.
                if (message != null) {
                    ErrorDialog.showErrorDialog(context, message, false);
                }
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        CustomToast.makeToast(context, getString(R.string.edit_profile_success), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        Intent intent = new Intent(context, AccountActivity.class);
                        // CLEAR_TOP removes screens above an existing AccountActivity in the task,
                        // and finish drops this one, so back does not return to the form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        ErrorDialog.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException exception) {
                    // A non-JSON body or a missing success or message key lands here.
                    ErrorDialog.showErrorDialog(context, exception.getMessage(), false);
                }
            }
        });
    }

    /**
     * Clears suggestions first, so when the index is -1, for a province not in the list, the city
     * field keeps none rather than a stale list. Otherwise it lists the names of the cities in the
     * region at the same index.
     */
    final void updateCityAdapter() {
        cityInput.setAdapter(null);
        if (selectedProvinceIndex < 0) return;
        if (provinces.get(selectedProvinceIndex) == null) return;

        ArrayList<City> results = regions.get(selectedProvinceIndex).getCities();
        ArrayList<String> cities = new ArrayList<>();

        for (int i = 0; i < results.size(); i++) {
            cities.add(results.get(i).getName());
        }

        cityInput.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, cities));
    }

    /**
     * Offers every region name; it is called only after the saved address parsed or when the
     * country is Indonesia.
     */
    private void updateProvinceAdapter() {
        provinceInput.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, provinces));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an account extra the screen closes before the layout is set, and nothing below
        // runs.
        if (getIntent().getSerializableExtra("account") == null) {
            onBackPressed();
            return;
        }

        setContentView(R.layout.edit_profile_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        account = (Account) getIntent().getSerializableExtra("account");
        regions = appConfig.getRegions();
        provinces = new ArrayList<>();
        genders = new String[]{getString(R.string.male), getString(R.string.female)};

        // Filling provinces in region order keeps each index matching between the two lists.
        for (int i = 0; i < regions.size(); i++) {
            provinces.add(regions.get(i).getName());
        }

        nameInput = findViewById(R.id.namaLengkap);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.nomorHP);
        genderInput = findViewById(R.id.jenisKelamin);
        countryInput = findViewById(R.id.negara);
        provinceInput = findViewById(R.id.provinsi);
        cityInput = findViewById(R.id.kota);
        postalCodeInput = findViewById(R.id.kodePos);
        addressInput = findViewById(R.id.alamat);

        // Load profile data
        nameInput.setText(account.getUsername());
        // Puts the cursor after the loaded text.
        nameInput.setSelection(account.getUsername().length());
        emailInput.setText(account.getFullName());
        phoneInput.setText(account.getPhone());
        genderInput.setText(account.getEmail());

        // Splits the stored address. For "Jl A, Bandung, Jawa Barat 40111 - Indonesia" there are 3
        // comma parts. The last part, " Jawa Barat 40111 - Indonesia", splits on "-" into 2, the
        // first at least as long as the postal code and its space. If the shape differs, the
        // address fields stay empty.
        String[] addressParts = account.getAddress().split(",");
        if (addressParts.length == 3) {
            // Address
            addressInput.setText(addressParts[0].trim());

            // City
            cityInput.setText(addressParts[1].trim());

            String[] parts = addressParts[2].split("-");
            if (parts.length == 2 && parts[0].length() >= 6) {
                // Country
                countryInput.setText(parts[1].trim());

                // Get province
                String province = parts[0].substring(0, parts[0].length() - 6).trim();
                // indexOf gives -1 when the saved province is not a region name, which leaves the
                // city without suggestions.
                selectedProvinceIndex = provinces.indexOf(province);

                // Province
                provinceInput.setText(province);
                updateProvinceAdapter();

                // Postal Code
                postalCodeInput.setText(parts[0].substring(parts[0].length() - 6));

                // Update Cities
                updateCityAdapter();
            }
        }

        // Reset error
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((TextInputLayout) v.getParent().getParent()).setErrorEnabled(false);
            }
        };
        nameInput.setOnFocusChangeListener(listener);
        genderInput.setOnFocusChangeListener(listener);
        countryInput.setOnFocusChangeListener(listener);
        provinceInput.setOnFocusChangeListener(listener);
        cityInput.setOnFocusChangeListener(listener);
        addressInput.setOnFocusChangeListener(listener);
        postalCodeInput.setOnFocusChangeListener(listener);

        // Watchers are attached only after the saved values are filled in, so loading the profile
        // does not trigger the country reset that clears the province.
        countryInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                // onTextChanged runs before this and cancels the previous timer, so only the last
                // edit's task runs, 500 ms after typing stops.
                EditProfileActivity.this.countryTimer = new Timer();
                EditProfileActivity.this.countryTimer.schedule(new TimerTask() {
                    public void run() {
                        // Timer tasks run on a background thread, so view changes are posted to
                        // the UI thread.
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                EditProfileActivity.this.provinceInput.setText("");
                                // s is read when the task runs, so the country text at that moment
                                // decides; any other country gets no province suggestions.
                                if (s.toString().equals("Indonesia")) {
                                    updateProvinceAdapter();
                                } else {
                                    provinceInput.setAdapter(null);
                                }
                            }
                        });
                    }
                }, 500);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (EditProfileActivity.this.countryTimer != null) {
                    EditProfileActivity.this.countryTimer.cancel();
                }
            }
        });

        provinceInput.addTextChangedListener(new ProvinceWatcher(EditProfileActivity.this));

        // Initialize suggestion
        String[] countries = new String[]{"Indonesia"};
        countryInput.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, countries));
        genderInput.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, genders));
    }

    /*
     * Create actionbar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(getString(R.string.save));
        menuItem.setIcon(R.drawable.ic_check_white_24dp);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection here runs saveProfile; the menu built above holds only the save item.
        saveProfile();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A country edit's pending timer would post to the closed screen.
        if (countryTimer != null) countryTimer.cancel();
    }
}
