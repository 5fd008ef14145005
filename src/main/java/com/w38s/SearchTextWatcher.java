/*
 * Debounces phone-number edits: each change cancels the pending Timer and each finished edit
 * schedules a PhoneLookupTask 400 ms later, so only a pause in typing leads to a provider lookup.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class SearchTextWatcher implements TextWatcher {
    final OrderActivity activity;

    SearchTextWatcher(OrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(final Editable str) {
        // A fixed non-zero provider never changes with the number, so no lookup is scheduled.
        if (activity.providerLocked && activity.providerId != 0) {
            return;
        }
        // Delay the provider lookup; a further edit cancels the pending one
        activity.searchTimer = new Timer();
        activity.searchTimer.schedule(new PhoneLookupTask(this,str), 400);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity.searchTimer != null) {
            activity.searchTimer.cancel();
        }
    }
}
