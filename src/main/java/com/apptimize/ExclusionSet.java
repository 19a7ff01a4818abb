package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Collects the tests an evaluation chose (test id to variant id) and freezes them for the Sink.
final class ExclusionSet {
    private final Map<Long, Long> chosen = new HashMap<>();

    static ExclusionSet create() {
        return new ExclusionSet();
    }

    /**
     * Adding a test again replaces its earlier variant.
     */
    void add(long testId, long variantId) {
        chosen.put(testId, variantId);
    }

    /**
     * Returns a frozen copy, so later adds do not change a map already built.
     */
    Map<Long, Long> build() {
        return Collections.unmodifiableMap(new HashMap<>(chosen));
    }
}
