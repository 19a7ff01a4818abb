/*
 * Loads an ApptimizeVar by running ApptimizeVarLookupTask through TaskRunner.runAndWait and
 * returning whatever that task left in a shared result holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarLoader extends ValueLoader {
    final ApptimizeVar apptimizeVar;

    ApptimizeVarLoader(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar load() {
        // An AtomicReference created with no initial value holds null, so null is returned if the
        // task stores nothing.
        final AtomicReference<ApptimizeVar> result = new AtomicReference<>();
        TaskRunner.runAndWait(new ApptimizeVarLookupTask(this, result));
        return result.get();
    }
}
