package com.apptimize;

// Re-evaluates the experiments when the user's attribute sets change
class AttributesListener {
    final ExperimentManager2 manager;

    AttributesListener(ExperimentManager2 manager) {
        this.manager = manager;
    }

    void onAttributesChanged() {
        // Flags the ATTRIBUTES section so that it is treated as changed.
        manager.markSettingDirty(KeyRegistry.ATTRIBUTES);
    }
}
