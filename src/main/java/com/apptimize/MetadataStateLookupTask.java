/*
 * A task that copies the current manager's metadata state flags into a shared AtomicReference for
 * the holder of that reference to read.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

class MetadataStateLookupTask extends BaseTask {
    final EnumSetLoader loader;
    final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result;

    MetadataStateLookupTask(EnumSetLoader loader, AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        // The manager is looked up when the task runs, not when it is built.
        ExperimentManager2 manager = Apptimize.manager();
        // With no manager, the reference keeps whatever it held before.
        if (manager != null) {
            result.set(manager.getMetadataStateFlags());
        }
    }
}
