/*
 * On every global layout pass of the watched view tree, this posts a new ActivityViewOwner task
 * for the tracker to the tracker's executor instead of running it inline.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityViewTracker tracker;

    LayoutChangeListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.executor.post(new ActivityViewOwner(tracker));
    }
}
