package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PreferenceEditor
{
    final String key;
    final String value;
    final PreferenceStore outer;

    StringPrefWriter(final PreferenceStore outer, final String key, final String value) {
        super();
        this.outer = outer;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor) {
        editor.putString(this.key, this.value);
    }
}
