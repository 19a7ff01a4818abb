/*
 * Retrieves a string through TextLookupTask run synchronously, returning null if the task leaves
 * the holder empty.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TextLoader extends ValueLoader<String> {
    @Override
    public String load() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        TaskRunner.runAndWait(new TextLookupTask(this, result));
        return result.get();
    }
}
