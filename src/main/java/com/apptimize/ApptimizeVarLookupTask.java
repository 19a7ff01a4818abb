/*
 * Finds the variables registered under the loader's variable name and stores the first one in
 * result.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

// Resolves a variable against the registry of declared variables
class ApptimizeVarLookupTask extends BaseTask {
    final ApptimizeVarLoader loader;
    final AtomicReference<ApptimizeVar> result;

    ApptimizeVarLookupTask(ApptimizeVarLoader loader, AtomicReference<ApptimizeVar> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        List<ApptimizeVar> vars = VariableRegistry.getVariables().get(loader.apptimizeVar.getName());
        // Stores null when the name has no entry or only an empty list.
        result.set(vars == null || vars.isEmpty() ? null : vars.get(0));
    }
}
