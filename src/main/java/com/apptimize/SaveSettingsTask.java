/*
 * Task that calls saveAll on a settings store; an encoding failure is logged under the
 * SettingsStore tag and not rethrown.
 */
package com.apptimize;

import org.json.JSONException;

class SaveSettingsTask extends BaseTask {
    private final SettingsStore store;

    SaveSettingsTask(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        try {
            store.saveAll();
        } catch (JSONException e) {
            Logger.errorWithThrowable("SettingsStore", "Saving settings failed", e);
        }
    }
}
