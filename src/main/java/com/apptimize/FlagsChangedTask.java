/*
 * When run, passes the captured metadata state flags to each listener registered on the manager,
 * in that collection's iteration order.
 */
package com.apptimize;

import java.util.EnumSet;

class FlagsChangedTask extends BaseTask {
    final ExperimentManager2 manager;
    final EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags;

    FlagsChangedTask(ExperimentManager2 manager, EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
        this.manager = manager;
        this.flags = flags;
    }

    @Override
    public void run() {
        for (Apptimize.MetadataStateChangedListener listener : manager.metadataStateListeners) {
            // Every listener receives the same EnumSet instance, so a change one listener makes to
            // it is seen by the next.
            listener.onMetadataStateChanged(flags);
        }
    }
}
