package com.apptimize;

class ExperimentRunTask extends BaseTask {
    final ExperimentManager2 outer;
    final Apptimize.OnExperimentRunListener experimentRunListener;
    final Apptimize.OnTestRunListener testRunListener;
    final Long testId;
    final boolean variationWasAudience;

    ExperimentRunTask(ExperimentManager2 outer, Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener, Long testId, boolean variationWasAudience) {
        this.outer = outer;
        this.experimentRunListener = experimentRunListener;
        this.testRunListener = testRunListener;
        this.testId = testId;
        this.variationWasAudience = variationWasAudience;
    }

    @Override
    public void run() {
        outer.handleExperimentRun(experimentRunListener, testRunListener, testId, variationWasAudience);
    }
}
