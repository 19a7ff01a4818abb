/*
 * Reads a Date preference stored as epoch milliseconds under key. Only an absent key yields the
 * default, so a stored 0 reads as the epoch.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

class DatePreferenceReader extends PreferenceReader<Date> {
    DatePreferenceReader(PreferenceStore store, Context context, String key, AtomicReference<Date> out, Date defaultValue) {
        super(store, out, context, key, defaultValue);
    }

    @Override
    Date read(SharedPreferences prefs) {
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : defaultValue;
    }
}
