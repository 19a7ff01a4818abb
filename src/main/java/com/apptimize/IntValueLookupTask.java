/*
 * When run, looks up the loader's variable through the current manager and stores its numeric
 * value as an int. A missing manager, variant or number leaves the result untouched.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

class IntValueLookupTask extends BaseTask {
    final IntLoader loader;
    final AtomicInteger result;

    IntValueLookupTask(IntLoader loader, AtomicInteger result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager2 manager = Apptimize.manager();
        Variant variant = manager == null ? null : manager.findVariant(loader.varName);
        if (variant != null && variant.getNumericValue() != null) {
            // intValue truncates toward zero, so 2.9 is stored as 2.
            result.set(variant.getNumericValue().intValue());
        }
    }
}
