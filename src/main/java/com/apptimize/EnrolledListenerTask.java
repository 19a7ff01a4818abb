/*
 * Delivers one enrollment notice: when run, it calls the listener's onEnrolledInTest with the test
 * info given at creation.
 */
package com.apptimize;

class EnrolledListenerTask extends BaseTask {
    final ExperimentManager2 manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    EnrolledListenerTask(ExperimentManager2 manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(testInfo);
    }
}
