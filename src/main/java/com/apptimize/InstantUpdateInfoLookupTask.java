/*
 * When run, copies the manager's instant updates into the shared reference. If no manager exists
 * yet, the reference keeps whatever value the caller put in it.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class InstantUpdateInfoLookupTask extends BaseTask {
    final OptionsMapLoader loader;
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result;

    InstantUpdateInfoLookupTask(OptionsMapLoader loader, AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager2 manager = Apptimize.manager();
        if (manager != null) {
            result.set(manager.getInstantUpdates());
        }
    }
}
