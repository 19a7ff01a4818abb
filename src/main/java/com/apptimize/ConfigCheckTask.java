package com.apptimize;

class ConfigCheckTask extends BaseTask {
    final ConfigWatcher outer;
    final ApptimizeConfig config;

    ConfigCheckTask(ConfigWatcher outer, ApptimizeConfig config) {
        this.outer = outer;
        this.config = config;
    }

    @Override
    public void run() {
        if (!this.config.getOptions().isEnabled()) {
            return;
        }

        if (this.outer.refresher != null) {
            this.outer.refresher.refresh();
        }
    }
}
