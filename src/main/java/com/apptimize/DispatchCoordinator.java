package com.apptimize;

// Hops UI work from any thread to the main thread, then onto the activity current there.
class DispatchCoordinator {
    final EventDispatcher dispatcher;
    final ActivityTask work;

    DispatchCoordinator(EventDispatcher dispatcher, ActivityTask work) {
        this.dispatcher = dispatcher;
        this.work = work;
    }

    void start() {
        // Only posts a scheduler task. The work itself runs later, not during this call.
        dispatcher.post(new SchedulerDispatchTask(this, dispatcher));
    }
}
