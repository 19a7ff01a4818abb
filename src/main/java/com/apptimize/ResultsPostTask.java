/*
 * Carries new ResultsV3 for a manager; running it hands a ResultsNotifyTask to
 * TaskRunner.runSafely under the manager's tag, which passes those results to the manager's
 * listeners.
 */
package com.apptimize;

class ResultsPostTask extends BaseTask {
    final ExperimentManager manager;
    final ResultsV3 newResultsV3;

    ResultsPostTask(ExperimentManager manager, ResultsV3 newResultsV3) {
        this.manager = manager;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        TaskRunner.runSafely(ExperimentManager.TAG, new ResultsNotifyTask(this));
    }
}
