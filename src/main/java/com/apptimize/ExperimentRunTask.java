/*
 * Task that carries the two listeners, the test id and the audience flag captured at creation.
 * When run, it hands them to the manager's handleExperimentRun. The fields are final, so
 * reassignments the creator makes later are not seen.
 */
package com.apptimize;

class ExperimentRunTask extends BaseTask {
    final ExperimentManager2 manager;
    final Apptimize.OnExperimentRunListener experimentRunListener;
    final Apptimize.OnTestRunListener testRunListener;
    /**
     * Boxed, so it may be null, and null is passed on unchanged.
     */
    final Long testId;
    final boolean variationWasAudience;

    ExperimentRunTask(ExperimentManager2 manager, Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener, Long testId, boolean variationWasAudience) {
        this.manager = manager;
        this.experimentRunListener = experimentRunListener;
        this.testRunListener = testRunListener;
        this.testId = testId;
        this.variationWasAudience = variationWasAudience;
    }

    @Override
    public void run() {
        manager.handleExperimentRun(experimentRunListener, testRunListener, testId, variationWasAudience);
    }
}
