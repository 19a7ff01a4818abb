package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

class DatePreferenceReader extends BaseTask {
    private final PreferenceStore store;
    private final Context context;
    private final String key;
    private final AtomicReference<Date> out;
    private final Date defaultValue;

    DatePreferenceReader(PreferenceStore store, Context context, String key, AtomicReference<Date> out, Date defaultValue) {
        this.store = store;
        this.context = context;
        this.key = key;
        this.out = out;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        SharedPreferences prefs = store.getPreferences(context);
        try {
            out.set(prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : defaultValue);
        } catch (ClassCastException e) {
            // a value of another type is stored under the key
            out.set(defaultValue);
        }
    }
}
