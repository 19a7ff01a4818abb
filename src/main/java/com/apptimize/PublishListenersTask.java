/*
 * When run, passes its listener list to ExperimentManager2.notifyProcessedListeners, on whichever
 * thread executes the task.
 */
package com.apptimize;

import java.util.List;

class PublishListenersTask extends BaseTask {
    final ExperimentManager2 manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    PublishListenersTask(ExperimentManager2 manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        manager.notifyProcessedListeners(listeners);
    }
}
