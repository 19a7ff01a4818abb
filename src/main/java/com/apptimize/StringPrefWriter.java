/*
 * Stages one string value under its key on a supplied SharedPreferences.Editor; putString only
 * stages the change, so committing or applying the editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PreferenceEditor
{
    final String key;
    final String value;
    final PreferenceStore store;

    StringPrefWriter(final PreferenceStore store, final String key, final String value) {
        super();
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor) {
        editor.putString(this.key, this.value);
    }
}
