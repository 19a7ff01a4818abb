package com.apptimize;

class ClearTask extends BaseTask {
    final EventQueue queue;

    ClearTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        EventQueue.setFlushing(queue, true);
    }
}
