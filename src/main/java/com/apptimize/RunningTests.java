package com.apptimize;

import java.util.Map;

// The Sink of the evaluations: it logs the tests each one chose and hands out the runtime config of the metadata
final class RunningTests implements Sink {
    @Override
    public void accept(Map<Long, Long> runningTests) {
        // Only logs; the map is not kept.
        Logger.verbose(ExperimentManager2.TAG, "Running tests: " + runningTests);
    }

    @Override
    public RuntimeInfo getConfig() {
        // Whatever the last setCurrent stored, shared by every instance.
        return RuntimeInfo.current();
    }
}
