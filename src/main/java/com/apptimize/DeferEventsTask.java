/*
 * Puts the event queue into deferring mode by setting its flag.
 */
package com.apptimize;

class DeferEventsTask extends BaseTask {
    final EventQueue queue;

    DeferEventsTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.deferring = true;
    }
}
