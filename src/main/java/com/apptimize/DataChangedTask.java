/*
 * Pushes the tracker's current view state to every view it tracks, then flushes the tracker's
 * pending edits.
 */
package com.apptimize;

class DataChangedTask extends BaseTask {
    final ActivityViewTracker tracker;

    DataChangedTask(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        for (ViewExtension view : tracker.getAllViews()) {
            view.update(tracker.viewState);
        }
        tracker.flushEdits();
    }
}
