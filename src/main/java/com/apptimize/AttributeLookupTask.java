/*
 * Looks up one attribute, by the loader's attribute name, in the current manager's attributes and
 * stores it in the shared result. When no manager exists the reference is left as it was.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class AttributeLookupTask extends BaseTask {
    final AttributeValueLoader loader;
    final AtomicReference<Object> result;

    AttributeLookupTask(AttributeValueLoader loader, AtomicReference<Object> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager2 manager = Apptimize.manager();
        if (manager != null) {
            result.set(manager.getAttributes().get(loader.attributeName));
        }
    }
}
