package com.apptimize;

// Optional hook that traces the activity tasks run on the main thread.
class TaskMonitor {
    static TaskMonitor instance;
    private ActivityTask running;
    private long startedAt;

    synchronized void onTaskStarted(ActivityTask task) {
        running = task;
        startedAt = System.nanoTime();
    }

    synchronized void onTaskFinished() {
        Logger.verbose(EventDispatcher.TAG, running + " " + (System.nanoTime() - startedAt) / 1000000 + " ms");
        running = null;
    }
}
