package com.apptimize;

class ResultsNotifyTask extends BaseTask {
    final ResultsPostTask postTask;

    ResultsNotifyTask(ResultsPostTask postTask) {
        this.postTask = postTask;
    }

    @Override
    public void run() {
        final int singlePass = RuntimeFlags.singlePass;
        // notify each listener of the new results
        for (final SnapshotListener sl : this.postTask.manager.listeners) {
            sl.notifyChanged(this.postTask.manager.isOverrideActive(), this.postTask.newResultsV3);
            // stops after the first listener when the flag is set
            if (singlePass != 0) {
                break;
            }
        }
    }
}
