package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

/**
 * Runs on the province timer once typing pauses, and hands the city reset to the UI thread.
 */
class CityResetTask extends TimerTask {
    final ProvinceWatcher watcher;
    final Editable text;

    CityResetTask(ProvinceWatcher watcher, Editable text) {
        this.watcher = watcher;
        this.text = text;
    }

    @Override
    public void run() {
        // The timer thread must not touch views, so the city reset is posted to the UI thread.
        watcher.activity.runOnUiThread(new CityResetRunnable(this));
    }
}
