/*
 * Builds the account screen. onCreate sets up a see-through status bar, a collapsing toolbar, a
 * bold bottom navigation bar and a two-page pager holding a menu fragment and a profile fragment,
 * then posts loadAccountData to run after the pager has laid out its pages. That method sends one
 * authenticated "get" request that bundles three named sub-requests. Its success handler fills the
 * account field, the toolbar, the header views and both fragments from the reply. The animation
 * extra read in onCreate chooses the transitions on entry and on back.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.hpulsa.android.R;
import com.app.network.HttpRequester;
import com.app.network.NavigationHelper;
import com.w38s.model.Account;
import com.w38s.ui.account.AccountMenuFragment;
import com.w38s.ui.account.AccountProfileFragment;
import com.app.util.ErrorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity {
    HttpRequester api;
    /**
     * Stays null until a reply has been parsed past the verification block, and
     * onOptionsItemSelected opens the edit screen only once it is set.
     */
    Account account;

    CollapsingToolbarLayout toolbarLayout;
    TextView header, subHeader;

    AccountMenuFragment menuFragment;
    /**
     * Never null after onCreate, because a missing extra becomes "none", so onBackPressed can call
     * equals on it safely.
     */
    String animation;
    AccountProfileFragment profileFragment;

    /**
     * Puts three indexed keys, requests[0] to requests[2], into the auth parameter map so that one
     * call fetches all three. The reply is read as one object per request name, each holding its
     * own "results" or "result" field.
     */
    private void loadAccountData() {
		Map<String, String> postData = appConfig.getAuthParams();
		postData.put("requests[0]", "account_details");
		postData.put("requests[1]", "account_menu");
		postData.put("requests[2]", "unread_notification_count");
		
        api.sendRequest(appConfig.buildApiUrl("get"), postData, new HttpRequester.RequestListener() {

			@Override
            public void onSuccess(String json) {
				// A screen made again (a rotation) loads for itself; its old pages are gone.
				if (isDestroyed()) return;
				try {
                    JSONObject reader = new JSONObject(json);

                    // Any missing key or wrong type below throws JSONException, which stops the
                    // filling where it happened and shows the exception message, so the screen can
                    // be left partly filled.
                    if (reader.getBoolean("success")) {
                        JSONObject accountDetails = reader.getJSONObject("account_details");
                        JSONObject details = accountDetails.getJSONObject("results");

						account = new Account();
						account.setBalance(details.getInt("id"));
						account.setBankName(details.getString("username"));
						account.setUsername(details.getString("name"));
						account.setFullName(details.getString("email"));
						account.setEmail(details.getString("gender"));
						account.setPhone(details.getString("phone"));
						account.setAddress(details.getString("address"));
						account.setAge(details.getInt("balance"));
						account.setBirthDate(details.getString("balance_str"));
						account.setNote(details.getString("status"));
						account.setReferralCode(details.getString("type"));

                        // The verification flags come from the nested "data" object inside the
                        // details, and every one of them is a required key.
                        JSONObject verification = details.getJSONObject("data");
						Account.VerificationStatus verifStatus = new Account.VerificationStatus();
						verifStatus.setPhoneVerified(verification.getBoolean("phone_verified"));
						verifStatus.setEmailVerified(verification.getBoolean("email_verified"));
                        verifStatus.setKtpVerified(verification.getBoolean("ktp_verified"));
                        verifStatus.setOtp(verification.getString("otp"));
                        verifStatus.setLoginNotify(verification.getBoolean("login_notify"));
                        verifStatus.setOrderVerifyPassword(verification.getString("order_verify_password"));
						account.setVerification(verifStatus);

						account.setStatus(details.getInt("total_trx"));
						account.setAvatarUrl(details.getString("reg_date"));

						menuFragment.setAccount(account);

						// The "name" value replaces the placeholder title that onCreate set on
						// both the toolbar and the collapsing layout.
						Toolbar toolbar = findViewById(R.id.toolbar);
						toolbar.setTitle(details.getString("name"));
						setSupportActionBar(toolbar);
                        toolbarLayout.setTitle(details.getString("name"));
                        
						menuFragment.setBalanceText(details.getString("balance_str"));
						menuFragment.setTransactionText(details.getString("total_trx"));

                        JSONObject menu = reader.getJSONObject("account_menu");
                        JSONArray menuArray = menu.getJSONArray("results");
						// The menu fragment gets the raw "results" array of the "account_menu"
						// object to build its extra entries.
						menuFragment.addDynamicMenuItems(menuArray);

						// buat account header
                        header.setText(details.getString("name"));
                        subHeader.setText(details.getString("phone"));

						// The count is optional: when the reply has no such object, the menu
						// fragment's count is left as it was.
						if (reader.has("unread_notification_count")) {
                            JSONObject notifCount = reader.getJSONObject("unread_notification_count");
                            int count = notifCount.getInt("result");
							menuFragment.setNotificationCount(count);
						}

                        // The profile tab is given the detail strings directly rather than read
                        // from the account object.
                        profileFragment.setFullName(details.getString("name"));
                        profileFragment.setUsername(details.getString("username"));
                        profileFragment.setEmail(details.getString("email"));
                        profileFragment.setGender(details.getString("gender"));
                        profileFragment.setAddress(details.getString("address"));
                        profileFragment.setPhoneNumber(details.getString("phone"));
                        profileFragment.setVerificationStatus(details.getString("status"));
                        profileFragment.setAccountType(details.getString("type"));
                        profileFragment.setRegistrationDate(details.getString("reg_date"));

                    } else {
						ErrorDialog.showErrorDialog(context, reader.getString("message"), true);
					}
				} catch (JSONException e) {
					ErrorDialog.showErrorDialog(context, e.getMessage(), false);
				}
			}

			@Override
            public void onError(String err) {
				// A null error shows nothing, and the screen keeps its placeholder title.
				if (err != null) {
					ErrorDialog.showErrorDialog(context, err, false);
				}
			}

		});
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);
		
		// Fullscreen-stable layout lets the content draw behind the status bar. Clearing the
		// translucent flag and making the bar transparent lets the collapsing header show through
		// it.
		View dv = getWindow().getDecorView();
		dv.setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		
		setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		
        toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbarLayout.setTitle(getString(R.string.dot3));
        toolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
        toolbarLayout.setExpandedTitleTypeface(getBoldTypeface());
		// The expanded title is hidden, so the header views carry the name while the bar is open
		// and the title appears only when collapsed.
		toolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);

        animation = getIntent().getStringExtra("animation");
        if (animation == null) animation = "none";

		// Only "left" gets a custom enter animation; any other value keeps the default transition.
		if (animation.equals("left"))
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		api = new HttpRequester(this);

		BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
		Menu bottomMenu = navigation.getMenu();

		// Marks this screen's own entry as selected in the bottom bar.
		bottomMenu.findItem(R.id.navb_akun).setChecked(true);

		// Each top-level item, and each item of any non-empty submenu, goes through applyBoldFont.
		for (int i = 0; i < bottomMenu.size(); i++) {
			MenuItem item = bottomMenu.getItem(i);
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null && subMenu.size() > 0) {
				for (int j = 0; j < subMenu.size(); j++) {
					MenuItem subMenuItem = subMenu.getItem(j);
					applyBoldFont(subMenuItem);
				}
			}
			applyBoldFont(item);
		}
		
        ViewPager pager = findViewById(R.id.pager);
        TabLayout tabs = findViewById(R.id.tabs);

		// New fragments are the fallback on a first launch; the loop below replaces them with any
		// restored instances.
		menuFragment = new AccountMenuFragment();
        profileFragment = new AccountProfileFragment();
		// After a recreation the fragment manager has brought back the pages that the pager
		// shows; those are the ones to fill.
		for (Fragment page : getSupportFragmentManager().getFragments()) {
			if (page instanceof AccountMenuFragment) menuFragment = (AccountMenuFragment) page;
			if (page instanceof AccountProfileFragment) profileFragment = (AccountProfileFragment) page;
		}

        // buat account header
        header = findViewById(R.id.header);
        subHeader = findViewById(R.id.header2);

        // Pages appear in the order they are added: the menu at position 0 and the profile at
        // position 1, each paired with the title added beside it.
        AccountPagerAdapter adapter = new AccountPagerAdapter(getSupportFragmentManager());
        
        adapter.addFragment(menuFragment, getResources().getString(R.string.menu));
        adapter.addFragment(profileFragment, getResources().getString(R.string.profile));
        
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);

		// Set bold typeface to tabs programmatically
        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
		}

		// Loading is started once the pager has laid out its pages, so that the fragments' views
		// that the response handler fills exist even when the reply comes at once.
		pager.post(this::loadAccountData);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only item added here.
        MenuItem editMenu = menu.add(getString(R.string.edit_profile));
        editMenu.setIcon(R.drawable.ic_edit_white_24dp);
        editMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Before the account has loaded, the selection falls through to the default handling.
		if (account != null) {
			Intent target = new Intent(context, EditProfileActivity.class);
			target.putExtra("account", account);
			startActivity(target);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Sets or clears only the given bits and reapplies the attributes. For example, on=false with
     * FLAG_TRANSLUCENT_STATUS clears that one bit and leaves the other flags as they were.
     */
    public void setWindowFlag(final int bits, boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
    @Override
	public void onBackPressed() {
		// The transition is overridden after the activity starts finishing, so the reverse "right"
		// animation plays as this screen closes.
		super.onBackPressed();
		if (animation.equals("left"))
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	/**
	 * Choosing this screen's own bottom item does nothing; every other item is handed to
	 * NavigationHelper.
	 */
	public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_akun)
            NavigationHelper.navigate(context, item);
	}
	
	/**
	 * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i of
	 * one always matches index i of the other.
	 */
	static class AccountPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        AccountPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible page is resumed, and the other page is held at
            // the started state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the very instance that was added. A position outside the list throws
            // IndexOutOfBoundsException.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
	
}
