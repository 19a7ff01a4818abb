package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Checks that the test defines a method for the variant this user gets
class TestErrorLookupTask extends BaseTask {
    final TestErrorLoader loader;
    final AtomicReference<RuntimeException> result;

    TestErrorLookupTask(TestErrorLoader loader, AtomicReference<RuntimeException> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        if (loader.test == null || loader.testName == null) {
            result.set(new IllegalArgumentException("A test and a test name are required"));
            return;
        }
        ExperimentManager2 manager = Apptimize.manager();
        Variant variant = manager == null ? null : manager.findVariant(loader.testName);
        if (variant == null) {
            return;
        }
        try {
            loader.test.getClass().getMethod(variant.getValue());
        } catch (NoSuchMethodException e) {
            result.set(new IllegalStateException("Test " + Rule.quote(loader.testName) + " has no method " + Rule.quote(variant.getValue()), e));
        }
    }
}
