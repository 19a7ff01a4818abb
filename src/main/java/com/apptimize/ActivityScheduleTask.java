/*
 * Captures a dispatcher and an activity, and when run wraps an ActivityRunTask in
 * TaskRunner.runSafely under the dispatcher's tag, so the dispatcher call happens inside that
 * guarded wrapper.
 */
package com.apptimize;

import android.app.Activity;

class ActivityScheduleTask extends BaseTask {
    final EventDispatcher dispatcher;
    final Activity expectedActivity;

    ActivityScheduleTask(EventDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.expectedActivity = activity;
    }

    @Override
    public void run() {
        TaskRunner.runSafely(EventDispatcher.TAG, new ActivityRunTask(this));
    }
}
