package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// The customer's user id
class StringLookupTask extends BaseTask {
    final StringLoader loader;
    final AtomicReference<String> result;

    StringLookupTask(StringLoader loader, AtomicReference<String> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager2 manager = Apptimize.manager();
        if (manager != null) {
            result.set(manager.getUserId());
        }
    }
}
