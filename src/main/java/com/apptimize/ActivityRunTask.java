/*
 * The second step of an activity dispatch: it asks the dispatcher held by its ActivityScheduleTask
 * to run work for the activity that task captured.
 */
package com.apptimize;

class ActivityRunTask extends BaseTask {
    final ActivityScheduleTask scheduleTask;

    ActivityRunTask(ActivityScheduleTask scheduleTask) {
        this.scheduleTask = scheduleTask;
    }

    @Override
    public void run() {
        this.scheduleTask.dispatcher.runForActivity(this.scheduleTask.expectedActivity);
    }
}
