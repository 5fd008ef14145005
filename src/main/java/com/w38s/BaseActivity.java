/*
 * Base for the app's activities: it wraps each activity's context with ViewPump so Calligraphy can
 * replace fonts while views are inflated, sets the shared context and appConfig fields in
 * onCreate, and loads the bold and regular typefaces from assets on first use. Subclasses can use
 * context and appConfig only after super.onCreate has run, so they must call it before touching
 * either field.
 */
package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.hpulsa.android.R;
import com.app.network.StyledTypefaceSpan;
import com.w38s.model.AppSettings;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected AppSettings appConfig;
    private Typeface boldTypeface, regularTypeface;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Without this wrap, inflated views skip the ViewPump interceptors and keep their default
        // fonts.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void applyBoldFont(MenuItem menuItem) {
        SpannableString spanString = new SpannableString(menuItem.getTitle());
        // The span runs from 0 to the title's length, so every character is drawn bold; a
        // four-letter title covers indexes 0 to 4.
        spanString.setSpan(new StyledTypefaceSpan("", getBoldTypeface()), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spanString);
    }

    public Typeface getBoldTypeface() {
        // Created on the first call and cached per activity instance, so later calls reuse the
        // same Typeface instead of reading the asset again.
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        }

        return boldTypeface;
    }

    public Typeface getRegularTypeface() {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font));
        }

        return regularTypeface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appConfig = AppSettings.getInstance(context);
        ViewPump.Builder builder = ViewPump.builder();
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build();

        builder.addInterceptor(new CalligraphyInterceptor(config));
        // ViewPump.init is global, so each activity's onCreate installs the same default-font
        // interceptor again.
        ViewPump.init(builder.build());
    }
}
