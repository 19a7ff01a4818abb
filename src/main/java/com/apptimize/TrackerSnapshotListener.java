package com.apptimize;

// A new or reset experiment snapshot: re-apply the state to the tracked views.
class TrackerSnapshotListener implements SnapshotListener {
    final ActivityViewTracker tracker;

    TrackerSnapshotListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void notifyChanged(boolean isCached, ResultsV3 results) {
    }

    @Override
    public void notifyReset() {
        tracker.flushAndRefresh();
    }

    @Override
    public void notifyMoved(EventRecord event, EventRecord app, ChangeSource update) {
        tracker.flushAndRefresh();
    }
}
