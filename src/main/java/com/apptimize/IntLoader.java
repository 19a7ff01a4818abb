/*
 * Reads an integer variable by name, under the given options, through IntValueLookupTask run
 * synchronously via TaskRunner.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntLoader extends ValueLoader<Integer> {
    final int defaultValue;
    final ApptimizeOptions options;
    final String varName;

    IntLoader(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer load() {
        // Starts at defaultValue, so that value is returned when the task does not set one.
        final AtomicInteger result = new AtomicInteger(this.defaultValue);
        TaskRunner.runAndWait(new IntValueLookupTask(this, result));
        // Boxes the primitive result to satisfy ValueLoader<Integer>.
        return Integer.valueOf(result.get());
    }
}
