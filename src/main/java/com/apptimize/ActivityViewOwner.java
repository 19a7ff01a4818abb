package com.apptimize;

// Task, run on the view thread, that asks every tracked view extension to update itself.
final class ActivityViewOwner extends BaseTask {
    final ActivityViewTracker tracker;

    ActivityViewOwner(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // The notify task is handed this owner, and runs through runSafely under the tracker's
        // tag.
        TaskRunner.runSafely(ActivityViewTracker.TAG, new ListenerNotifyTask2(this));
    }
}
