/*
 * Task that brings one view's extension up to date with the tracker's state and reapplies the
 * overlay. For a view that is not cached yet, it creates the extension and attaches listeners
 * instead.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewUpdateTask extends BaseTask {
    final ActivityViewTracker tracker;
    final ViewReference reference;
    final View view;

    ViewUpdateTask(ActivityViewTracker tracker, ViewReference reference, View view) {
        this.tracker = tracker;
        this.reference = reference;
        this.view = view;
    }

    @Override
    public void run() {
        // When the view's context is not an activity, the dispatcher's activity is used.
        Activity activity = view.getContext() instanceof Activity ? (Activity) view.getContext() : tracker.executor.getActivity();
        if (tracker.viewCache.getView(reference) != null) {
            tracker.viewCache.getView(reference).update(tracker.viewState);
            tracker.variantManager.refresh();
        } else {
            tracker.attachListeners(tracker.getOrCreateView(activity, reference, view), view);
        }
    }
}
