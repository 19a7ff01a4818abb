/*
 * A task that calls loadState on its event queue when run.
 */
package com.apptimize;

class LoadStateTask extends BaseTask {
    final EventQueue queue;

    LoadStateTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.loadState();
    }
}
