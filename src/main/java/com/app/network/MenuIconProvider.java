/*
 * Picks a drawable for a menu entry by searching its lower-cased title for keywords.
 */
package com.app.network;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.hpulsa.android.R;

public class MenuIconProvider {
    private final Context context;

    public MenuIconProvider(Context context) {
        this.context = context;
    }

    /**
     * Keywords are checked in a fixed order and the first hit wins. "Kirim via WhatsApp" gets the
     * WhatsApp icon because whatsapp is tested before kirim. A title with no keyword gets the
     * label outline icon, and a null title throws NullPointerException.
     */
    public Drawable resolveIcon(String title) {
        // Lower-casing makes every test case-insensitive, so "WhatsApp" and "WHATSAPP" both match.
        String t = title.toLowerCase();

        int drawableRes;

        if (t.contains("downline")) {
            drawableRes = R.drawable.ic_group_black_24dp;
        } else if (t.contains("whatsapp")) {
            drawableRes = R.drawable.ic_whatsapp;
        } else if (t.contains("telegram")) {
            drawableRes = R.drawable.ic_telegram;
        } else if (t.contains("reseller")) {
            drawableRes = R.drawable.ic_reseller;
        } else if (t.contains("bantuan")) {
            drawableRes = R.drawable.ic_help_outline_black_24dp;
        } else if (t.contains("transfer")) {
            drawableRes = R.drawable.ic_transfer;
        } else if (t.contains("send") || t.contains("kirim")) {
            drawableRes = R.drawable.ic_send;
        } else if (t.contains("sms")) {
            drawableRes = R.drawable.ic_sms;
        } else if (t.contains("facebook")) {
            drawableRes = R.drawable.ic_facebook;
        } else if (t.contains("instagram")) {
            drawableRes = R.drawable.ic_instagram;
        } else if (t.contains("android") || t.contains("apk")) {
            drawableRes = R.drawable.ic_android;
        } else if (t.contains("video") || t.contains("vidio") || t.contains("youtube")) {
            drawableRes = R.drawable.ic_play_circle_outline_black_24dp;
        } else if (t.contains("ticket") || t.contains("tiket")) {
            drawableRes = R.drawable.ic_ticket;
        } else if (t.contains("harga")) {
            drawableRes = R.drawable.ic_local_offer_black_24dp;
        } else if (t.contains("deposit")) {
            drawableRes = R.drawable.ic_deposit;
        } else if (t.contains(" line")) {
            drawableRes = R.drawable.ic_line;
        } else if (t.contains("twitter")) {
            drawableRes = R.drawable.ic_twitter;
        } else {
            drawableRes = R.drawable.ic_label_outline_black_24dp;
        }

        return androidx.core.content.ContextCompat.getDrawable(context, drawableRes);
    }
}
