package com.apptimize;

class ResultsCompletionTask extends Callback {

    final ExperimentManager2 experimentManager;
    final ResultsV3 resultsV3;
    final Callback completionCallback;

    ResultsCompletionTask(ExperimentManager2 experimentmanager2, ResultsV3 resultsv3, Callback callback)
    {
        super();
        experimentManager = experimentmanager2;
        resultsV3 = resultsv3;
        completionCallback = callback;
    }

    @Override
    public void onFailure() {
        completionCallback.onFailure();
    }

    @Override
    public void onSuccess()
    {
        experimentManager.applyState(resultsV3);
        completionCallback.onSuccess();
    }
}
