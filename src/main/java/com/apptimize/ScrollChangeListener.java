/*
 * On every scroll change in the observed view tree, posts a new ActivityViewOwner for the tracker
 * to its executor rather than doing work inside the callback.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityViewTracker tracker;

    ScrollChangeListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.executor.post(new ActivityViewOwner(tracker));
    }
}
