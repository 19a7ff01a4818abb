/*
 * Collects metadata state flags by running MetadataStateLookupTask to completion and returning the
 * set it leaves in a shared holder.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

final class EnumSetLoader extends ValueLoader<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> {
    @Override
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> load() {
        // Starts as an empty set, so load returns no flags rather than null if the task stores
        // nothing.
        final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result = new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
        TaskRunner.runAndWait(new MetadataStateLookupTask(this, result));
        return result.get();
    }
}
