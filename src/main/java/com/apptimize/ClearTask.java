package com.apptimize;

class ClearTask extends BaseTask {
    final EventQueue queue;

    ClearTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        EventQueue._access$1402(queue, true);
    }
}
