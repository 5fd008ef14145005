/*
 * Binds each banner of a carousel to its card view. The carousel library calls onBindView with a
 * position, and the binder sizes the card to the pixel width and height chosen by
 * HomeActivity.createBannerView, adjusts its side margins for the chosen offset mode, loads the
 * banner image with Picasso and, when the banner has a URL, attaches a CarouselItemClick. The
 * items list is shared with CarouselItemClick, which reads the same position back when a card is
 * tapped. The list size must match the size given to the carousel.
 */
package com.w38s;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.hpulsa.android.R;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.model.BannerItem;

import java.util.ArrayList;

class CarouselBinder implements CarouselViewListener {
    /**
     * Package-visible so CarouselItemClick can reach the activity's appConfig.
     */
    final HomeActivity activity;
    final int widthPx;
    final int heightPx;
    final boolean scaleOnScroll;
    final OffsetType offset;
    /**
     * Holds BannerItem objects; it is a raw list, so each read casts.
     */
    final ArrayList items;

    CarouselBinder(HomeActivity homeActivity, int width, int height, boolean scaleOnScroll,
                   OffsetType offset, ArrayList items) {
        this.activity = homeActivity;
        this.widthPx = width;
        this.heightPx = height;
        this.scaleOnScroll = scaleOnScroll;
        this.offset = offset;
        this.items = items;
    }

    @Override
    public void onBindView(View view, int position) {
        MaterialCardView card = view.findViewById(R.id.materialCardView);
        ImageView imageView = view.findViewById(R.id.imageView);

        // The cast requires the card's parent in the item layout to be a LinearLayout; any other
        // parent makes it throw ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();

        params.width = this.widthPx;
        params.height = this.heightPx;

        // With scale-on-scroll the side margins are cleared; in CENTER mode without scaling they
        // are left as the layout set them.
        if (this.scaleOnScroll) {
            params.leftMargin = params.rightMargin = 0;
        } else if (this.offset == OffsetType.START) {
            // A recycled card keeps the doubled margins of its last bind; the layout's margin is
            // the same on all sides and the top one is never changed, so it restores the others.
            params.leftMargin = params.rightMargin = params.topMargin;
            // With a layout margin of 8, position 0 gets left 16 and right 8, the last position
            // gets left 8 and right 16, and a lone item gets 16 on both sides.
            if (position == 0)
                params.leftMargin *= 2;
            if (position == this.items.size() - 1)
                params.rightMargin *= 2;
        }

        RequestCreator requestCreator = Picasso.get().load(((BannerItem) this.items.get(position)).getImage());
        requestCreator.error(R.drawable.image_broken);
        requestCreator.into(imageView);

        // The click handler keeps the position, not the item, and reads the list again when the
        // card is tapped.
        if (!((BannerItem) this.items.get(position)).getUrl().isEmpty())
            card.setOnClickListener(new CarouselItemClick(this, position));
    }
}
