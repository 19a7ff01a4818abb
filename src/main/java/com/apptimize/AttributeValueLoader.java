/*
 * Looks up the value of one named attribute by handing itself and a result holder to
 * AttributeLookupTask, run through TaskRunner.runAndWait.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeValueLoader extends ValueLoader<Object> {
    final String attributeName;

    AttributeValueLoader(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public Object load() {
        // Null is returned when the task leaves the holder unset.
        final AtomicReference<Object> result = new AtomicReference<>(null);
        TaskRunner.runAndWait(new AttributeLookupTask(this, result));
        return result.get();
    }
}
