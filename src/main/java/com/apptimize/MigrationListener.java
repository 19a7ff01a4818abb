package com.apptimize;

// Receives the tests that entered or left the snapshot in EventRecord.migrate
class MigrationListener {
    final ExperimentManager2 outer;

    MigrationListener(ExperimentManager2 outer) {
        this.outer = outer;
    }

    void onEnrolled(Event test) {
        outer.notifyEnrolled(test);
    }

    void onUnenrolled(Event test, Apptimize.UnenrollmentReason reason) {
        outer.notifyUnenrolled(test, reason);
    }
}
