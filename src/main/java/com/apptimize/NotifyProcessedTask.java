package com.apptimize;

import java.util.List;

class NotifyProcessedTask extends BaseTask {
    final ExperimentManager2 outer;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    NotifyProcessedTask(ExperimentManager2 outer, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.outer = outer;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
