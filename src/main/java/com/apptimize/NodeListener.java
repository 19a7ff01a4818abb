package com.apptimize;

import android.app.Activity;
import android.view.View;

// A tracked view came back to a window: note its activity and re-apply its bindings; gone: release it.
class NodeListener implements NodeFactory.Listener {
    final ActivityViewTracker tracker;

    NodeListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onAttached(View view, ViewTracker viewTracker) {
        // Only a context that is itself an Activity is mapped; a wrapped one is skipped.
        if (view.getContext() instanceof Activity) {
            tracker.mapActivity(view, (Activity) view.getContext());
        }
        // Re-applies the tracker's current state; viewTracker must be non-null.
        viewTracker.update(viewTracker.state);
    }

    @Override
    public void onDetached(View view) {
        // Wrapped in a new ViewReference for the tracker to release.
        tracker.releaseView(new ViewReference(view));
    }
}
