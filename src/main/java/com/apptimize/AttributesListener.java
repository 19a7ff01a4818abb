package com.apptimize;

// Re-evaluates the experiments when the user's attribute sets change
class AttributesListener {
    final ExperimentManager2 outer;

    AttributesListener(ExperimentManager2 outer) {
        this.outer = outer;
    }

    void onAttributesChanged() {
        outer.markSettingDirty(KeyRegistry.ATTRIBUTES);
    }
}
