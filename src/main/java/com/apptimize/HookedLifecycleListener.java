/*
 * Lifecycle callbacks that act on the tracker for only two events: resume asks it for the
 * activity's bindings and destroy clears them. Every other callback does nothing.
 */
package com.apptimize;

import android.app.Activity;

// With hooks: records the activity's root binding while shown and stores its bindings when it leaves.
class HookedLifecycleListener implements ActivityLifecycleCallbacks {
    final ActivityViewTracker tracker;

    HookedLifecycleListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every resume, not just the first, so the tracker is consulted again each time
        // the activity returns.
        tracker.getActivityBindings(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // This listener clears the bindings only on destroy, not on pause or stop.
        tracker.clearActivityBindings(activity);
    }

    @Override
    public void onActivityShown(Activity activity) {
    }

    @Override
    public void onActivityPrepared(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaved(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
