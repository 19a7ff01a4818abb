package com.apptimize;

/**
 * Task that applies one key to the event queue.
 */
class ApplyKeyTask extends BaseTask {
    final EventQueue queue;
    final String key;

    ApplyKeyTask(EventQueue queue, String key) {
        this.queue = queue;
        this.key = key;
    }

    @Override
    public void run() {
        queue.applyKey(key);
    }
}
