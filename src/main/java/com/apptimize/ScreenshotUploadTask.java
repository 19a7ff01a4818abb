package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotUploadTask extends BaseTask
{
    final ScreenshotUploader uploader;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    ScreenshotUploadTask(ScreenshotUploader su, Bitmap bitmap, JSONArray array)
    {
        this.uploader = su;

        this.shotBitmap = bitmap;

        this.viewHierarchy = array;
    }

    @Override
    public void run()
    {
        try
        {
            int nextSequence = uploader.sequence + 1;

            JSONObject uploadResponse = uploader.upload(shotBitmap, uploader.screenshotSettings, nextSequence, viewHierarchy);

            if(uploadResponse == null)
            {
                return;
            }

            uploader.handleResponse(uploadResponse);

            uploader.sequence = nextSequence;
        }

        catch(UploadException e)
        {
            uploader.backoff.delay(200L);
        }
    }
}
