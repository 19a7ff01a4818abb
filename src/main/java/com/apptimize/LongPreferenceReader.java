/*
 * Preference reader for long values: read fetches the key from SharedPreferences and falls back to
 * the constructor's default when the key is absent.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class LongPreferenceReader extends PreferenceReader<Long> {
    LongPreferenceReader(PreferenceStore store, AtomicReference<Long> out, Context context, String key, long defaultValue) {
        super(store, out, context, key, defaultValue);
    }

    @Override
    Long read(SharedPreferences prefs) {
        // If the key holds a value that is not a long, getLong throws ClassCastException.
        return prefs.getLong(key, defaultValue);
    }
}
