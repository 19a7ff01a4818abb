/*
 * Obtains a RuntimeException for a named ApptimizeTest and options by running TestErrorLookupTask
 * synchronously via TaskRunner.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorLoader extends ValueLoader<RuntimeException> {
    final ApptimizeOptions options;
    final ApptimizeTest test;
    final String testName;

    TestErrorLoader(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException load() {
        // Holds null until the task sets it, so null means no exception was produced.
        final AtomicReference<RuntimeException> result = new AtomicReference<>();
        TaskRunner.runAndWait(new TestErrorLookupTask(this, result));
        return result.get();
    }
}
