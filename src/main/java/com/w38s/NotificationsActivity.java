/*
 * Shows notifications in two tabs that reuse BalanceActivity's pager adapter, each page being a
 * NotificationListFragment built with its status number.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.app.notification.NotificationListFragment;
import com.google.android.material.tabs.TabLayout;
import com.hpulsa.android.R;

/**
 * Notification list in two tabs: all (status 0) and unread (status 1), the status being sent as
 * requests[notifications][status].
 */
public class NotificationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation arrow behaves exactly like the Back key and closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager viewPager = findViewById(R.id.pager);
        // The fragments are added in tab order, with the all tab first, and setupWithViewPager
        // builds the tabs from the adapter's pages, so the tab order follows these calls.
        BalanceActivity.PagerAdapter adapter = new BalanceActivity.PagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new NotificationListFragment(0), getString(R.string.all));
        adapter.addFragment(new NotificationListFragment(1), getString(R.string.notifications_unread));
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
