package com.apptimize;

import java.util.Map;

// Forwards enrollment changes and events of the experiment side to the reporter.
class DispatcherListener implements TimeListener {
    final EventReporter owner;

    DispatcherListener(EventReporter owner) {
        this.owner = owner;
    }

    @Override
    public void onTimeSet(long testId) {
        // The test id is passed through to the reporter unchanged.
        owner.sendElapsed(testId);
    }

    @Override
    public void onEvent(String name, ExperimentType type, Map<String, Object> args) {
        // The name, type and args are forwarded as given.
        owner.sendCustomEvent(name, type, args);
    }
}
