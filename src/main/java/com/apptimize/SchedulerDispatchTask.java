package com.apptimize;

class SchedulerDispatchTask extends BaseTask {
    final EventDispatcher scheduler;
    final DispatchCoordinator outer;

    SchedulerDispatchTask(DispatchCoordinator outer, EventDispatcher scheduler) {
        this.outer = outer;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ScheduledTask(this));
    }
}
