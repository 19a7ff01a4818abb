package com.apptimize;

import android.app.Activity;

// Builds the view of the activity just attached and hooks its decor view (once), then applies the state.
class ActivityCreatedTask extends BaseTask {
    final ActivityViewTracker tracker;

    ActivityCreatedTask(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = tracker.executor.getActivity();
        if (activity == null || !tracker.isActivityAllowed(activity)) {
            return;
        }
        // Checked before getOrCreateActivityView, which would add the entry and make every
        // activity look known.
        boolean known = tracker.activityCache.getView(activity) != null;
        ViewExtension view = tracker.getOrCreateActivityView(activity);
        // A known activity only gets the current state reapplied; a new one gets its listeners
        // hooked on the decor view instead.
        if (known) {
            view.update(tracker.viewState);
            tracker.variantManager.refresh();
        } else {
            tracker.attachListeners(view, activity.getWindow().getDecorView());
        }
    }
}
