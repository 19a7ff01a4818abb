/*
 * Reads the install id from preferences, creates a random UUID only when none is stored, and
 * publishes the result to the shared reference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class InstallIdEditor implements PreferenceEditor {
    private final AtomicReference<String> installId;
    private final String key;

    InstallIdEditor(AtomicReference<String> installId, String key) {
        this.installId = installId;
        this.key = key;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The new id reaches storage only once the caller applies or commits this editor.
            editor.putString(key, id);
        }
        // Set in both cases, so an id that is already stored is reused rather than replaced.
        installId.set(id);
    }
}
