/*
 * Captures a listener, the Event variant and an unenrollment reason when the task is built, and
 * delivers all three in a single call when the task runs. The call happens while holding this
 * task's own monitor.
 */
package com.apptimize;

/**
 * Forwards an unenrollment to ExperimentManager2.notifyUnenrolledListener.
 */
class UnenrollTask extends BaseTask {
    final ExperimentManager2 manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final Event variant;
    final Apptimize.UnenrollmentReason reason;

    UnenrollTask(ExperimentManager2 manager,
                 Apptimize.OnTestEnrollmentChangedListener listener,
                 Event variant,
                 Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The lock is this task object's monitor, so it serializes only against other code
        // synchronized on this same instance, not against other UnenrollTask objects or the
        // manager.
        synchronized (this) {
            this.manager.notifyUnenrolledListener(
                    this.listener,
                    this.variant,
                    this.reason);
        }
    }
}
