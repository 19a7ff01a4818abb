package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class StringPreferenceReader extends PreferenceReader<String> {
    StringPreferenceReader(PreferenceStore store, AtomicReference<String> out, Context context, String key, String defaultValue) {
        super(store, out, context, key, defaultValue);
    }

    @Override
    String read(SharedPreferences prefs) {
        return prefs.getString(key, defaultValue);
    }
}
