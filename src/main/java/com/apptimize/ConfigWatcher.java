package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// When the config changes: reloads the session state while options are enabled, and tells the update listeners.
final class ConfigWatcher {
    final SessionState refresher;
    final List<UpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final ApptimizeConfig config;

    ConfigWatcher(SessionState refresher, ApptimizeConfig config) {
        this.refresher = refresher;
        this.config = config;
    }

    void onConfigChanged() {
        // The config check and the listener dispatch are queued as two separate tasks through the
        // environment.
        config.getEnvironment().execute(ExecutorHolder.threadPool, new ConfigCheckTask(this, config));
        config.getEnvironment().execute(ExecutorHolder.threadPool, new ListenerDispatchTask(this));
    }
}
