package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPreferenceReader extends BaseTask {
    private final PreferenceStore store;
    private final AtomicReference<Boolean> out;
    private final Context context;
    private final String key;
    private final boolean defaultValue;

    BooleanPreferenceReader(PreferenceStore store, AtomicReference<Boolean> out, Context context, String key, boolean defaultValue) {
        this.store = store;
        this.out = out;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        try {
            out.set(store.getPreferences(context).getBoolean(key, defaultValue));
        } catch (ClassCastException e) {
            // a value of another type is stored under the key
            out.set(defaultValue);
        }
    }
}
