/*
 * Shows one level of a category tree passed in through the intent and lets the user drill down. An
 * item with children opens another instance of this screen with those children, an item with no
 * link opens the order screen, and any other item opens its link as a URL. The title and
 * categories extras carry the level, while circle_icon and animation are optional. Each nested
 * level is started with animation set to left.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hpulsa.android.R;
import com.w38s.adapter.ProductAdapter;
import com.w38s.model.Category;

import java.util.ArrayList;

public class SubcategoryActivity extends BaseActivity {
    /**
     * Whether list icons are drawn round. It defaults to true and is passed on unchanged to each
     * nested level.
     */
    boolean circleIcon;
    ArrayList<Category> categories;
    /**
     * Only "left" changes the transition; a missing value becomes "none".
     */
    String animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) {
            onBackPressed();
        }

        // The caller's serializable extra is cast back to a list of Category; Java cannot check
        // that cast at run time.
        categories = (ArrayList<Category>) getIntent().getSerializableExtra("categories");
        circleIcon = getIntent().getBooleanExtra("circle_icon", true);
        animation = getIntent().getStringExtra("animation");
        if (animation == null) {
            animation = "none";
        }
        if (animation.equals("left")) {
            // Sets this screen's entry transition when the caller asked for left, as every nested
            // level does.
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
        setContentView(R.layout.subcategory_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The adapter gets the same list that the click handler indexes, so pos maps straight into
        // categories.
        ProductAdapter adapter = new ProductAdapter(categories, 0, circleIcon, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onItemClick(int pos) {
                Category item = categories.get(pos);
                // Children take priority over the link: an item with a non-empty child list always
                // drills down, even if it also has a link.
                if (item.getChildren() != null && item.getChildren().size() > 0) {
                    Intent intent = new Intent(context, SubcategoryActivity.class);
                    intent.putExtra("title", item.getTitle());
                    intent.putExtra("categories", item.getChildren());
                    intent.putExtra("circle_icon", circleIcon);
                    intent.putExtra("animation", "left");
                    startActivity(intent);
                } else if (item.getLink().isEmpty()) {
                    Intent intent = new Intent(context, OrderActivity.class);
                    // An id like "key/12" gives key "key" and provider_id 12. A part after the
                    // slash that is not a number throws, and any extra segments are ignored.
                    if (item.getId().contains("/")) {
                        String[] parts = item.getId().split("/");
                        intent.putExtra("key", parts[0]);
                        intent.putExtra("provider_id", Integer.parseInt(parts[1]));
                    } else {
                        intent.putExtra("key", item.getId());
                    }
                    // The order screen is pushed on top, so Back returns to this list.
                    context.startActivity(intent);
                } else {
                    appConfig.openUrl(appConfig.resolveUrl(item.getLink()));
                }
            }

            @Override
            public void onMoreClick(int pos) {}
        });
    }
}
