package com.apptimize;

// Tells the update listeners of a ConfigWatcher, logging any failure.
final class ListenerDispatchTask extends BaseTask {
    final ConfigWatcher manager;

    ListenerDispatchTask(ConfigWatcher manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Runs the notification under ConfigWatcher's simple name as the tag.
        TaskRunner.runSafely(ConfigWatcher.class.getSimpleName(), new ListenerNotifyTask(this));
    }
}
