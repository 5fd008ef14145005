package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

/**
 * Runs on the search timer once typing pauses, and hands the lookup to the UI thread.
 */
class PhoneLookupTask extends TimerTask {
    final SearchTextWatcher watcher;
    final Editable text;

    PhoneLookupTask(SearchTextWatcher watcher, Editable text) {
        this.watcher = watcher;
        this.text = text;
    }

    @Override
    public void run() {
        // Views may only be touched on the UI thread, so the lookup is posted there instead of
        // running on the timer thread.
        watcher.activity.runOnUiThread(new PhoneLookupRunnable(this));
    }
}
