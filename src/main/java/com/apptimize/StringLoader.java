/*
 * Retrieves a string through StringLookupTask run synchronously, returning null if the task leaves
 * the holder empty.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringLoader extends ValueLoader<String> {
    @Override
    public String load() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        TaskRunner.runAndWait(new StringLookupTask(this, result));
        return result.get();
    }
}
