/*
 * Fetches a string-keyed map of ApptimizeInstantUpdateOrWinnerInfo for the given options by
 * running InstantUpdateInfoLookupTask synchronously.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class OptionsMapLoader extends ValueLoader<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {
    final ApptimizeOptions options;

    OptionsMapLoader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> load() {
        // Starts as null, so null rather than an empty map comes back if the task stores nothing.
        final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result = new AtomicReference<>(null);
        TaskRunner.runAndWait(new InstantUpdateInfoLookupTask(this, result));
        return result.get();
    }
}
