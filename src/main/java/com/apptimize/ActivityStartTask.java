package com.apptimize;

import android.app.Activity;

class ActivityStartTask extends BaseTask
{
    final ScreenshotUploader uploader;

    final Activity activity;

    ActivityStartTask(ScreenshotUploader su, Activity activity)
    {
        this.uploader = su;

        this.activity = activity;
    }

    @Override
    public void run()
    {
        uploader.processActivity(activity);
    }
}
