package com.apptimize;

class SyncDispatchTask extends BaseTask {
    final ExperimentManager manager;
    final EventRecord from;
    final EventRecord to;
    final ChangeSource onOtherProcess;

    SyncDispatchTask(ExperimentManager manager, EventRecord from, EventRecord to, ChangeSource onOtherProcess) {
        this.manager = manager;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        TaskRunner.runSafely(ExperimentManager.TAG, new SyncExecuteTask(this));
    }
}
