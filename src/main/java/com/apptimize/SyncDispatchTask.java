/*
 * Carries a manager, the from and to EventRecords and a ChangeSource; running it hands a
 * SyncExecuteTask to TaskRunner.runSafely under the manager's tag.
 */
package com.apptimize;

class SyncDispatchTask extends BaseTask {
    final ExperimentManager manager;
    final EventRecord from;
    final EventRecord to;
    final ChangeSource source;

    SyncDispatchTask(ExperimentManager manager, EventRecord from, EventRecord to, ChangeSource source) {
        this.manager = manager;
        this.from = from;
        this.to = to;
        this.source = source;
    }

    @Override
    public void run() {
        TaskRunner.runSafely(ExperimentManager.TAG, new SyncExecuteTask(this));
    }
}
