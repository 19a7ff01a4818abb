/*
 * Asks the watcher's refresher to refresh, but only when the config options report enabled and a
 * refresher is set; in any other case it does nothing.
 */
package com.apptimize;

class ConfigCheckTask extends BaseTask {
    final ConfigWatcher watcher;
    final ApptimizeConfig config;

    ConfigCheckTask(ConfigWatcher watcher, ApptimizeConfig config) {
        this.watcher = watcher;
        this.config = config;
    }

    @Override
    public void run() {
        if (!this.config.getOptions().isEnabled()) {
            return;
        }

        if (this.watcher.refresher != null) {
            this.watcher.refresher.refresh();
        }
    }
}
