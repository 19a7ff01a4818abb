package com.apptimize;

class SubmitSessionTask extends BaseTask {
    final ExperimentManager2 outer;

    SubmitSessionTask(ExperimentManager2 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.sendPendingRequests();
    }
}
