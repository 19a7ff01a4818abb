/*
 * Holds a coordinator and an EventDispatcher, and when run schedules a ScheduledTask built from
 * itself on that dispatcher.
 */
package com.apptimize;

class SchedulerDispatchTask extends BaseTask {
    final EventDispatcher scheduler;
    final DispatchCoordinator coordinator;

    SchedulerDispatchTask(DispatchCoordinator coordinator, EventDispatcher scheduler) {
        this.coordinator = coordinator;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ScheduledTask(this));
    }
}
