package com.apptimize;

class SubmitSessionTask extends BaseTask {
    final ExperimentManager2 manager;

    SubmitSessionTask(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.sendPendingRequests();
    }
}
