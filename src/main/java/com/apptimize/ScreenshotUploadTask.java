/*
 * A task that uploads one screenshot and its view hierarchy under the next sequence number. It
 * passes a non-null response to the uploader, and only then stores that number as the uploader's
 * sequence.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotUploadTask extends BaseTask
{
    final ScreenshotUploader uploader;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    ScreenshotUploadTask(ScreenshotUploader uploader, Bitmap bitmap, JSONArray viewHierarchy)
    {
        this.uploader = uploader;

        this.shotBitmap = bitmap;

        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run()
    {
        try
        {
            int nextSequence = uploader.sequence + 1;

            // A null response or an exception leaves sequence unchanged, so the next try reuses
            // the number. For example, sequence 4 sends 5 and stays 4 on failure.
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
            // An UploadException calls backoff.delay with 200L instead of propagating.
            uploader.backoff.delay(200L);
        }
    }
}
