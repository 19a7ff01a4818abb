/*
 * Forwards activity lifecycle callbacks to one shared ActivityTracker. Shown and started both
 * handle and then register the activity, resumed only registers, and prepared only handles.
 * Destroyed removes a tracked activity, and when that empties the set it updates the tracker
 * state; pause and save do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityLifecycleCallbacks {

    final ActivityTracker tracker;

    ActivityLifecycleListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityShown(Activity activity) {
        this.tracker.handleActivityShown(activity);
        // Registration comes after handleActivityShown, so the handler runs before the activity is
        // recorded.
        this.tracker.registerActivity(activity);
    }

    @Override
    public void onActivityPrepared(Activity activity) {
        this.tracker.handleActivityPrepared(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaved(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.tracker.registerActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.onActivityShown(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean activitiesEmpty;
        // The tracker's monitor makes the contains, remove and isEmpty checks one step against
        // other code locked on the tracker.
        synchronized (this.tracker) {
            // An activity that was never registered, or was already removed, returns here and
            // cannot trigger a state update.
            if (!this.tracker.activities.contains(activity)) {
                return;
            }
            this.tracker.activities.remove(activity);
            activitiesEmpty = this.tracker.activities.isEmpty();
        }
        if (activitiesEmpty) {
            // Runs outside the lock and passes true when the tracker is not idle.
            this.tracker.updateState(!this.tracker.isIdle());
        }
    }

}
