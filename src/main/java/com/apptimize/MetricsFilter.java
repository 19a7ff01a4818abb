package com.apptimize;

import java.util.List;
import java.util.Map;

// Recomputes the feature flag values of a config for a context.
interface MetricsFilter {
    void update(Map<String, List<Condition>> metrics, EvalContext context);

    /**
     * The values from the last update call.
     */
    Map<String, Boolean> getValues();
}
