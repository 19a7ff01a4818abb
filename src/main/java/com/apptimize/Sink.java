package com.apptimize;

import java.util.Map;

// Holder of the runtime config derived from the current metadata.
interface Sink {
    // the tests chosen by the last evaluation, test id to variant id
    void accept(Map<Long, Long> runningTests);

    /**
     * The runtime config currently in force.
     */
    RuntimeInfo getConfig();
}
