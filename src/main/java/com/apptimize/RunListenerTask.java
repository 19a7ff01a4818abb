package com.apptimize;

class RunListenerTask extends BaseTask {
    final ExperimentManager2 outer;
    final Apptimize.OnExperimentRunListener listener;
    final Event test;
    final boolean firstRun;

    RunListenerTask(ExperimentManager2 outer, Apptimize.OnExperimentRunListener listener, Event test, boolean firstRun) {
        this.outer = outer;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getTestName(), test.getVariantName(), firstRun);
    }
}
