/*
 * Builds a new view snapshot from the manager's current state, pushes it to every tracked view and
 * then refreshes the variant manager.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

// Applies the current snapshot to every tracked view; restart also drops the recorded bindings.
class ActivityStateTask extends BaseTask {
    final ActivityViewTracker tracker;
    final boolean restart;

    ActivityStateTask(ActivityViewTracker tracker, boolean restart) {
        this.tracker = tracker;
        this.restart = restart;
    }

    @Override
    public void run() {
        // The bindings of every key in the activity, view and object caches are set to null before
        // the new snapshot is built.
        if (restart) {
            for (Activity key : tracker.activityCache.getKeys()) tracker.activityCache.putBindings(key, null);
            for (ViewReference key : tracker.viewCache.getKeys()) tracker.viewCache.putBindings(key, null);
            for (Object key : tracker.objectCache.getKeys()) tracker.objectCache.putBindings(key, null);
        }
        EventRecord state = tracker.manager.getCurrentState();
        // When there is no current state, the snapshot is built from an empty list instead of
        // failing.
        tracker.viewState = ViewState.create(state == null ? Collections.<BindingSnapshot>emptyList() : ViewState.bindingsOf(state.getExperimentRecords()));
        for (ViewExtension view : tracker.getAllViews()) {
            view.update(tracker.viewState);
        }
        // This runs only after every view has received the new snapshot.
        tracker.variantManager.refresh();
    }
}
