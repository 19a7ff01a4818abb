package com.apptimize;

class TrackEventTask extends BaseTask {
    final ExperimentManager2 manager;
    final ExperimentConfig config;
    final String eventPayload;
    final String eventName;
    final boolean immediate;
    final Callback listener;

    TrackEventTask(ExperimentManager2 manager, ExperimentConfig config, String eventPayload, String eventName, boolean immediate, Callback listener) {
        this.manager = manager;
        this.config = config;
        this.eventPayload = eventPayload;
        this.eventName = eventName;
        this.immediate = immediate;
        this.listener = listener;
    }

    @Override
    public void run() {
        manager.trackEventWithListener(config, eventPayload, eventName, immediate, listener);
    }
}
