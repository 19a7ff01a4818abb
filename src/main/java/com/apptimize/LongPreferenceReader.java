package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class LongPreferenceReader extends BaseTask {
    private final PreferenceStore store;
    private final AtomicReference<Long> out;
    private final Context context;
    private final String key;
    private final long defaultValue;

    LongPreferenceReader(PreferenceStore store, AtomicReference<Long> out, Context context, String key, long defaultValue) {
        this.store = store;
        this.out = out;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        try {
            out.set(store.getPreferences(context).getLong(key, defaultValue));
        } catch (ClassCastException e) {
            // a value of another type is stored under the key
            out.set(defaultValue);
        }
    }
}
