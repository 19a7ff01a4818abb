package com.apptimize;

import android.app.Activity;

/**
 * By default a resume is handled exactly like coming to the foreground.
 */
interface ForegroundStateListener {
    void onBackgrounded();

    void onForegrounded(Activity activity);

    // came to the foreground where no fresh update is needed
    default void onActivityResumed(Activity activity) {
        onForegrounded(activity);
    }
}
