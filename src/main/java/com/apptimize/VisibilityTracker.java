package com.apptimize;

// Keeps the outcome of the last asynchronous check.
class VisibilityTracker {
    /**
     * Volatile, so a result written on the check's thread is seen by readers on other threads.
     */
    volatile boolean visible;

    void onCheckResult(boolean visible) {
        this.visible = visible;
    }
}
