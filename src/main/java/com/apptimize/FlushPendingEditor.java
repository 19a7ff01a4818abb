package com.apptimize;

import android.content.SharedPreferences;

class FlushPendingEditor implements PreferenceEditor {
    /**
     * Makes no edits of its own, so applying it changes no keys.
     */
    FlushPendingEditor(PreferenceStore store) {
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // nothing to change: the locked commit itself is the flush
    }
}
