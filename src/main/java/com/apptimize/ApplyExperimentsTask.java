package com.apptimize;

import java.util.Set;

/**
 * Task that commits the queue's deferred changes for the given experiment types.
 */
class ApplyExperimentsTask extends BaseTask {
    final EventQueue queue;
    final Set<ExperimentType> types;

    ApplyExperimentsTask(EventQueue queue, Set<ExperimentType> types) {
        this.queue = queue;
        this.types = types;
    }

    @Override
    public void run() {
        queue.commitDeferred(types);
    }
}
