package com.apptimize;

import org.json.JSONObject;

// The nested config object of an ExperimentRecord2, kept as it was read.
final class ExperimentConfig2 {
    private final JSONObject json;

    private ExperimentConfig2(JSONObject json) {
        this.json = json;
    }

    /**
     * Wraps the given object as is; toJson returns that same instance, not a copy.
     */
    static ExperimentConfig2 fromJson(JSONObject json) {
        return new ExperimentConfig2(json);
    }

    JSONObject toJson() {
        return json;
    }
}
