package com.apptimize;

class EnrolledTask extends BaseTask {
    final ExperimentManager2 outer;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final Event test;

    EnrolledTask(ExperimentManager2 outer, Apptimize.OnTestEnrollmentChangedListener listener, Event test) {
        this.outer = outer;
        this.listener = listener;
        this.test = test;
    }

    @Override
    public void run() {
        outer.notifyEnrolledListener(listener, test);
    }
}
