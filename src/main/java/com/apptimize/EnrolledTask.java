/*
 * When run, asks the manager to notify the given listener about the enrolled test through
 * notifyEnrolledListener.
 */
package com.apptimize;

class EnrolledTask extends BaseTask {
    final ExperimentManager2 manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final Event test;

    EnrolledTask(ExperimentManager2 manager, Apptimize.OnTestEnrollmentChangedListener listener, Event test) {
        this.manager = manager;
        this.listener = listener;
        this.test = test;
    }

    @Override
    public void run() {
        manager.notifyEnrolledListener(listener, test);
    }
}
