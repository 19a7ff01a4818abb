/*
 * Writes a Date preference as its epoch milliseconds through the supplied editor. A null date
 * removes the key, and the reader then reports its default.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

class DatePreferenceWriter implements PreferenceEditor {
    private final String key;
    private final Date value;

    DatePreferenceWriter(PreferenceStore store, String key, Date value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value.getTime());
        }
    }
}
