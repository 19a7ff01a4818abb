/*
 * Runs a PreferenceEditor against the store's shared preferences. The editor may read the current
 * values and stage changes, and run then writes them synchronously with commit.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceEditTask extends BaseTask {
    private final PreferenceStore store;
    private final Context context;
    private final PreferenceEditor editor;

    PreferenceEditTask(PreferenceStore store, Context context, PreferenceEditor editor) {
        this.store = store;
        this.context = context;
        this.editor = editor;
    }

    @Override
    public void run() {
        SharedPreferences prefs = store.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        editor.write(prefs, edit);
        edit.commit();
    }
}
