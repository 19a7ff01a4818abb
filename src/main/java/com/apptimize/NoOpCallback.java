/*
 * Callback that ignores both success and failure; it only keeps the manager it was built with.
 */
package com.apptimize;

class NoOpCallback extends Callback
{
    final ExperimentManager2 manager;

    NoOpCallback(final ExperimentManager2 manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }
}
