/*
 * Preference reader for one boolean key. read returns the stored value, or the default when the
 * key is absent.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPreferenceReader extends PreferenceReader<Boolean> {
    BooleanPreferenceReader(PreferenceStore store, AtomicReference<Boolean> out, Context context, String key, boolean defaultValue) {
        super(store, out, context, key, defaultValue);
    }

    @Override
    Boolean read(SharedPreferences prefs) {
        return prefs.getBoolean(key, defaultValue);
    }
}
