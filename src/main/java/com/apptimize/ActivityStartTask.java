/*
 * A task that, when run, hands the stored Activity to ScreenshotUploader.processActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartTask extends BaseTask
{
    final ScreenshotUploader uploader;

    final Activity activity;

    ActivityStartTask(ScreenshotUploader uploader, Activity activity)
    {
        this.uploader = uploader;

        this.activity = activity;
    }

    @Override
    public void run()
    {
        uploader.processActivity(activity);
    }
}
