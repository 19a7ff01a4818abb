/*
 * Resolves a value for an ApptimizeVar under the given options by running DefaultValueLookupTask
 * synchronously through TaskRunner.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DefaultValueLoader extends ValueLoader {
    final ApptimizeVar apptimizeVar;
    final Object defaultValue;
    final ApptimizeOptions options;

    DefaultValueLoader(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object load() {
        // The holder is seeded with defaultValue, so that value is returned unless the task
        // replaces it.
        final AtomicReference<Object> result = new AtomicReference<>(this.defaultValue);
        TaskRunner.runAndWait(new DefaultValueLookupTask(this, result));
        return result.get();
    }
}
