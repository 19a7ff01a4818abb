package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// The app key of the running instance
class TextLookupTask extends BaseTask {
    final TextLoader loader;
    final AtomicReference<String> result;

    TextLookupTask(TextLoader loader, AtomicReference<String> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentManager2 manager = Apptimize.manager();
        if (manager != null) {
            result.set(manager.getAppKey());
        }
    }
}
