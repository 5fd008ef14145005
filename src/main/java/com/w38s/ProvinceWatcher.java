package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

/**
 * Debounces province edits: every change cancels the pending timer, and 500 ms after the last edit
 * the city field is reset for the typed province.
 */
class ProvinceWatcher implements TextWatcher {
    final EditProfileActivity activity;
    Timer timer;

    ProvinceWatcher(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A new Timer is made for every edit, because a cancelled Timer cannot schedule again.
        timer = new Timer();
        timer.schedule(new CityResetTask(this, s), 500);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs before afterTextChanged, so the pending reset is cancelled before the next one
        // is scheduled.
        if (timer != null) {
            timer.cancel();
        }
    }
}
