package com.apptimize;

// Event kinds; the prefix tags metric keys and payload keys
enum ExperimentType {
    /**
     * Prefixes are distinct single letters; changing one changes every key built with it.
     */
    METRIC("m"), SESSION("s"), COUNTER("c"), VIEW_EVENT("v"), INPUT_EVENT("i");

    private final String v3Prefix;

    ExperimentType(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    String getV3Prefix() {
        return v3Prefix;
    }
}
