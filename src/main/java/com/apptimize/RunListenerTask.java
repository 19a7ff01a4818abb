/*
 * Task that reports one test run to the app's run listener with the test name, the variant name
 * and whether it is the first run.
 */
package com.apptimize;

class RunListenerTask extends BaseTask {
    final ExperimentManager2 manager;
    final Apptimize.OnExperimentRunListener listener;
    final Event test;
    final boolean firstRun;

    RunListenerTask(ExperimentManager2 manager, Apptimize.OnExperimentRunListener listener, Event test, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getTestName(), test.getVariantName(), firstRun);
    }
}
