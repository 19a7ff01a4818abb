/*
 * Records one setting that failed to encode by its key and JSON error; toString gives a readable
 * message.
 */
package com.apptimize;

import org.json.JSONException;

class SettingEncodeFailure {
    final String key;
    final JSONException error;

    SettingEncodeFailure(SettingsStore store, SettingEntry<?> entry, JSONException error) {
        this.key = entry.callback.getKey();
        this.error = error;
    }

    @Override
    public String toString() {
        return "setting " + key + " failed to encode: " + error.getMessage();
    }
}
