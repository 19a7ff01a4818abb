package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

// Reads one typed preference into out; a value of another type stored under the key reads as the default
abstract class PreferenceReader<T> extends BaseTask {
    private final PreferenceStore store;
    private final AtomicReference<T> out;
    private final Context context;
    final String key;
    final T defaultValue;

    PreferenceReader(PreferenceStore store, AtomicReference<T> out, Context context, String key, T defaultValue) {
        this.store = store;
        this.out = out;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * This throws ClassCastException when the stored value has another type, and run then stores
     * defaultValue.
     */
    abstract T read(SharedPreferences prefs);

    @Override
    public void run() {
        try {
            // out is set on success or on a type mismatch. Any other exception propagates and
            // leaves out unset.
            out.set(read(store.getPreferences(context)));
        } catch (ClassCastException e) {
            out.set(defaultValue);
        }
    }
}
