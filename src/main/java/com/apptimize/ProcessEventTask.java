/*
 * When run, hands its builder and encoder to EventQueue.processEvent, so the event is processed on
 * whatever thread executes the task.
 */
package com.apptimize;

class ProcessEventTask extends BaseTask {
    final EventQueue queue;
    final AbstractBuilder<?, ?> builder;
    final Encoder encoder;

    ProcessEventTask(EventQueue queue, AbstractBuilder<?, ?> builder, Encoder encoder) {
        this.queue = queue;
        this.builder = builder;
        this.encoder = encoder;
    }

    @Override
    public void run() {
        queue.processEvent(builder, encoder);
    }
}
