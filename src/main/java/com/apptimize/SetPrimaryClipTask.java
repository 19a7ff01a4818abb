/*
 * Task that puts a ClipData on the system clipboard when run, fetching the clipboard service from
 * the context each time.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

class SetPrimaryClipTask implements Runnable {
    private final Context context;
    private final ClipData clip;

    SetPrimaryClipTask(Context context, ClipData clip, String taskName) {
        this.context = context;
        this.clip = clip;
    }

    @Override
    public void run() {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }
}
