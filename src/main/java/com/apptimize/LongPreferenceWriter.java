/*
 * An edit step that puts one long under one key; it only stages the value on the editor and leaves
 * commit or apply to whoever runs it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPreferenceWriter implements PreferenceEditor {
    private final String key;
    private final long value;

    LongPreferenceWriter(PreferenceStore store, String key, long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
