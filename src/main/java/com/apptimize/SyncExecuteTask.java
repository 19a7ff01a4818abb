package com.apptimize;

class SyncExecuteTask extends BaseTask {
    final SyncDispatchTask task;

    SyncExecuteTask(SyncDispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (SnapshotListener listener : task.manager.listeners) {
            listener.notifyMoved(task.from, task.to, task.source);
            if (RuntimeFlags.singlePass != 0) {
                break;
            }
        }
    }
}
