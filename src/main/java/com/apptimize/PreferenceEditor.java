/*
 * Callback that reads the preferences and stages edits; PreferenceEditTask commits them after
 * write returns.
 */
package com.apptimize;

import android.content.SharedPreferences;

interface PreferenceEditor {
    void write(SharedPreferences prefs, SharedPreferences.Editor editor);
}
