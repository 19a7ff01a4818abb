package com.apptimize;

class ActivityRunTask extends BaseTask {
    final ActivityScheduleTask scheduleTask;

    ActivityRunTask(ActivityScheduleTask scheduleTask) {
        this.scheduleTask = scheduleTask;
    }

    @Override
    public void run() {
        EventDispatcher.runForActivity(this.scheduleTask.dispatcher, this.scheduleTask.expectedActivity);
    }
}
