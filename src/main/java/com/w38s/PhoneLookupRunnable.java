/*
 * Runs the activity's provider lookup on the text held by a PhoneLookupTask, normalizing the
 * number through the activity owning the task's watcher.
 */
package com.w38s;

class PhoneLookupRunnable implements Runnable {
    final PhoneLookupTask task;

    PhoneLookupRunnable(PhoneLookupTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final OrderActivity activity = task.watcher.activity;
        activity.lookupProvider(activity.normalizePhoneNumber(task.text.toString()));
    }
}
