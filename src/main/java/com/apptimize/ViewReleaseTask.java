/*
 * Task that removes a view reference's extension and bindings from the tracker's view cache.
 */
package com.apptimize;

class ViewReleaseTask extends BaseTask {
    final ActivityViewTracker tracker;
    final ViewReference reference;

    ViewReleaseTask(ActivityViewTracker tracker, ViewReference reference) {
        this.tracker = tracker;
        this.reference = reference;
    }

    @Override
    public void run() {
        tracker.viewCache.remove(reference);
    }
}
