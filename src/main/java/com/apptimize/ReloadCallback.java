package com.apptimize;

// Completes after the preprocessors ran on metadata that needs no evaluation.
class ReloadCallback extends Callback {
    private final Callback completion;

    ReloadCallback(ExperimentManager manager, Callback completion) {
        this.completion = completion;
    }

    @Override
    public void onSuccess() {
        // Forwards each outcome unchanged to completion.
        completion.onSuccess();
    }

    @Override
    public void onFailure() {
        completion.onFailure();
    }
}
