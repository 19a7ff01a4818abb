/*
 * Turns foreground-state callbacks into calls to an EventReporter's setActive; a resumed activity
 * is handled exactly like a foreground event.
 */
package com.apptimize;

import android.app.Activity;

class ForegroundListener implements ForegroundStateListener {

    @Override
    public void onBackgrounded() {
        owner.setActive(true);
    }

    @Override
    public void onForegrounded(Activity activity) {
        owner.setActive(false);
    }

    final EventReporter owner;

    ForegroundListener(EventReporter owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onForegrounded(activity);
    }
}
