/*
 * A task that calls onExperimentsProcessed on each listener of the given list, in list order, on
 * whatever thread runs the task.
 */
package com.apptimize;

import java.util.List;

class NotifyProcessedTask extends BaseTask {
    final ExperimentManager2 manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    NotifyProcessedTask(ExperimentManager2 manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            // A listener that throws ends the loop, so the listeners after it are not called.
            listener.onExperimentsProcessed();
        }
    }
}
