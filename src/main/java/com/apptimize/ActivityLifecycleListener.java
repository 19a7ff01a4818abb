package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityLifecycleCallbacks {

    final ActivityTracker outer;

    ActivityLifecycleListener(ActivityTracker outer) {
        this.outer = outer;
    }

    @Override
    public void onActivityShown(Activity activity) {
        ActivityTracker.handleActivityShown(this.outer, activity);
        this.outer.registerActivity(activity);
    }

    @Override
    public void onActivityPrepared(Activity activity) {
        ActivityTracker.handleActivityPrepared(this.outer, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaved(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.outer.registerActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.onActivityShown(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean activitiesEmpty;
        synchronized (this.outer) {
            if (!this.outer.activities.contains(activity)) {
                return;
            }
            this.outer.activities.remove(activity);
            activitiesEmpty = this.outer.activities.isEmpty();
        }
        if (activitiesEmpty) {
            ActivityTracker.updateState(this.outer, !this.outer.isIdle());
        }
    }

}
