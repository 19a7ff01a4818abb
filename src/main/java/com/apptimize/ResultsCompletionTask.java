/*
 * Wraps another callback so that on success the results are first applied to the experiment
 * manager and then forwarded, while failure is forwarded unchanged.
 */
package com.apptimize;

class ResultsCompletionTask extends Callback {

    final ExperimentManager2 experimentManager;
    final ResultsV3 resultsV3;
    final Callback completionCallback;

    ResultsCompletionTask(ExperimentManager2 manager, ResultsV3 results, Callback callback)
    {
        super();
        experimentManager = manager;
        resultsV3 = results;
        completionCallback = callback;
    }

    @Override
    public void onFailure() {
        completionCallback.onFailure();
    }

    @Override
    public void onSuccess()
    {
        // The state is applied before the wrapped callback runs, so its onSuccess sees the updated
        // state.
        experimentManager.applyState(resultsV3);
        completionCallback.onSuccess();
    }
}
