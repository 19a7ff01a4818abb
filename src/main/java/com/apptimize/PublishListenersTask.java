package com.apptimize;

import java.util.List;

class PublishListenersTask extends BaseTask {
    final ExperimentManager2 outer;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    PublishListenersTask(ExperimentManager2 outer, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.outer = outer;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        outer.notifyProcessedListeners(listeners);
    }
}
