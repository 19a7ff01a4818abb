package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class StringPreferenceReader extends BaseTask {
    private final PreferenceStore store;
    private final AtomicReference<String> out;
    private final Context context;
    private final String key;
    private final String defaultValue;

    StringPreferenceReader(PreferenceStore store, AtomicReference<String> out, Context context, String key, String defaultValue) {
        this.store = store;
        this.out = out;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        try {
            out.set(store.getPreferences(context).getString(key, defaultValue));
        } catch (ClassCastException e) {
            // a value of another type is stored under the key
            out.set(defaultValue);
        }
    }
}
