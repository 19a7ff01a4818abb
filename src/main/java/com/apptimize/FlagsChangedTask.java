package com.apptimize;

import java.util.EnumSet;

class FlagsChangedTask extends BaseTask {
    final ExperimentManager2 outer;
    final EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags;

    FlagsChangedTask(ExperimentManager2 outer, EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags) {
        this.outer = outer;
        this.flags = flags;
    }

    @Override
    public void run() {
        for (Apptimize.MetadataStateChangedListener listener : outer.metadataStateListeners) {
            listener.onMetadataStateChanged(flags);
        }
    }
}
