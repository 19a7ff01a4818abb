/*
 * Runs one ActivityTask against a fixed activity, reporting its start and finish to TaskMonitor
 * whenever a monitor instance exists.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunner extends BaseTask {
    final EventDispatcher dispatcher;
    final ActivityTask taskToRun;
    final Activity expectedActivity;

    ActivityTaskRunner(EventDispatcher dispatcher, ActivityTask taskToRun, Activity expectedActivity) {
        this.dispatcher = dispatcher;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            if (TaskMonitor.instance != null) {
                TaskMonitor.instance.onTaskStarted(this.taskToRun);
            }
            this.taskToRun.execute(this.expectedActivity);
        } finally {
            if (TaskMonitor.instance != null) {
                TaskMonitor.instance.onTaskFinished();
            }
        }
    }
}
