/*
 * Task that runs the dispatch task's coordinator work through an ActivityTaskRunner bound to the
 * scheduler's current activity.
 */
package com.apptimize;

class ScheduledTask extends BaseTask {
    final SchedulerDispatchTask task;

    ScheduledTask(SchedulerDispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        new ActivityTaskRunner(task.scheduler, task.coordinator.work, task.scheduler.getActivity()).run();
    }
}
