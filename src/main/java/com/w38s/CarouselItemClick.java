/*
 * Handles a tap on a banner card by reading the banner at the stored position from the binder's
 * list and opening its URL through the activity's appConfig.
 */
package com.w38s;

import android.view.View;

import com.w38s.model.BannerItem;

class CarouselItemClick implements View.OnClickListener {
    public final CarouselBinder binder;
    public final int position;

    CarouselItemClick(CarouselBinder carouselBinder, int position) {
        this.binder = carouselBinder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        this.binder.activity.appConfig.openUrl(((BannerItem) this.binder.items.get(this.position)).getUrl());
    }
}
