/*
 * Runs with a CityResetTask that reaches the edit-profile screen through its watcher, and touches
 * only the city field and selectedProvinceIndex, never the province text.
 */
package com.w38s;

// Clears the city field and reloads its suggestions for the chosen province
class CityResetRunnable implements Runnable {
    final CityResetTask task;

    CityResetRunnable(CityResetTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.watcher.activity.cityInput.setText("");
        task.watcher.activity.cityInput.setAdapter(null);
        if (task.watcher.activity.countryInput.getText().toString().equals("Indonesia")) {
            EditProfileActivity activity = task.watcher.activity;
            // indexOf gives -1 for unknown province text, which updateCityAdapter treats as no
            // suggestions.
            activity.selectedProvinceIndex = activity.provinces.indexOf(task.text.toString());
            task.watcher.activity.updateCityAdapter();
            return;
        }
        task.watcher.activity.selectedProvinceIndex = -1;
    }
}
