package com.apptimize;

class NoOpCallback extends Callback
{
    final ExperimentManager2 outer;

    NoOpCallback(final ExperimentManager2 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }
}
