package com.apptimize;

// Receives the tests that entered or left the snapshot in EventRecord.migrate
class MigrationListener {
    final ExperimentManager2 manager;

    MigrationListener(ExperimentManager2 manager) {
        this.manager = manager;
    }

    void onEnrolled(Event test) {
        // Both callbacks forward straight to the manager.
        manager.notifyEnrolled(test);
    }

    void onUnenrolled(Event test, Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolled(test, reason);
    }
}
