package com.apptimize;

import android.app.Activity;

// The resumed activity becomes the tracker's current one until it pauses.
class TrackerLifecycleListener implements ActivityLifecycleCallbacks {
    final ActivityViewTracker tracker;

    TrackerLifecycleListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.onActivityCreated(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.onActivityStopped(activity);
    }

    @Override
    public void onActivityShown(Activity activity) {
    }

    @Override
    public void onActivityPrepared(Activity activity) {
    }

    @Override
    public void onActivitySaved(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
