/*
 * Puts one boolean under its key into a supplied editor. Committing or applying the editor is left
 * to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferenceEditor {
    private final String key;
    private final boolean value;

    BooleanPreferenceWriter(PreferenceStore store, String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
