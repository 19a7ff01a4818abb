package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The feature flags of the metadata, evaluated for this user: a flag is on when all its conditions hold
class FeatureFlagStore implements MetricsFilter {
    private volatile Map<String, Boolean> flags = new HashMap<>();

    @Override
    public void update(Map<String, List<Condition>> metrics, EvalContext context) {
        Map<String, Boolean> values = new HashMap<>();
        for (Map.Entry<String, List<Condition>> entry : metrics.entrySet()) {
            // A flag with no conditions stays on; a condition giving null or any non-Boolean turns
            // it off.
            boolean on = true;
            for (Condition condition : entry.getValue()) {
                on &= Boolean.TRUE.equals(condition.evaluate(context));
            }
            values.put(entry.getKey(), on);
        }
        // The new map is built apart and swapped in whole, so readers never see a half-filled map.
        flags = values;
    }

    @Override
    public Map<String, Boolean> getValues() {
        return flags;
    }

    Map<String, Boolean> getFlags() {
        return flags;
    }
}
