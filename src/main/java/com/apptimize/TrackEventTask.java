package com.apptimize;

class TrackEventTask extends BaseTask {
    final ExperimentManager2 outer;
    final ExperimentConfig config;
    final String eventPayload;
    final String eventName;
    final boolean immediate;
    final Callback listener;

    TrackEventTask(ExperimentManager2 outer, ExperimentConfig config, String eventPayload, String eventName, boolean immediate, Callback listener) {
        this.outer = outer;
        this.config = config;
        this.eventPayload = eventPayload;
        this.eventName = eventName;
        this.immediate = immediate;
        this.listener = listener;
    }

    @Override
    public void run() {
        outer.trackEventWithListener(config, eventPayload, eventName, immediate, listener);
    }
}
