/*
 * processActivity draws the window's decor view into a scaled bitmap on the calling thread,
 * records the size and visibility in the shared RenderState, and queues an upload task with the
 * view data on a background thread. upload turns one capture into a JSON POST and parses the
 * reply. Backoff holds the failure count and the time before which captures are skipped, and
 * handleResponse clears the count.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Captures the current screen with its view tree and posts both to the pairing server, backing off on failure.
class ScreenshotUploader {
    /**
     * One thread serves all instances, so uploads run one at a time in submission order.
     */
    private static final ExecutorService uploads = Executors.newSingleThreadExecutor();

    final ActivityViewTracker tracker;
    final String uploadUrl;
    final RenderState screenshotSettings = new RenderState(this);
    final Backoff backoff = new Backoff();
    int sequence;

    ScreenshotUploader(ActivityViewTracker tracker, String uploadUrl) {
        this.tracker = tracker;
        // posted over HTTP(S) to the preview server, whose address is the websocket one
        this.uploadUrl = uploadUrl == null ? null : uploadUrl.replaceFirst("^ws", "http");
    }

    void processActivity(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Skips a view that has no size yet (zero width or height) and any call made before the
        // backoff time.
        if (root.getWidth() == 0 || root.getHeight() == 0 || System.currentTimeMillis() < backoff.until) {
            return;
        }
        // A 1080x1920 view at scale 0.5 gives a 540x960 bitmap; the canvas is scaled by the same
        // factor so the full-size view draws into it.
        int width = (int) (root.getWidth() * screenshotSettings.scale);
        int height = (int) (root.getHeight() * screenshotSettings.scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) screenshotSettings.scale, (float) screenshotSettings.scale);
        root.draw(canvas);
        // The bounds hold the scaled size, which upload sends as width and height.
        screenshotSettings.bounds = new Rect(0, 0, width, height);
        screenshotSettings.visible = root.isShown();
        // The view data is collected here on the calling thread; only the upload itself runs on
        // the upload thread.
        uploads.execute(new ScreenshotUploadTask(this, bitmap, tracker.collectViewData(activity)));
    }

    JSONObject upload(Bitmap bitmap, RenderState state, int seq, JSONArray views) throws UploadException {
        if (!state.visible) {
            // An invisible window sends nothing and returns null.
            return null;
        }
        state.buffer = new ByteArrayOutputStream();
        // The PNG bytes stay in the state's buffer, then go into the body Base64-encoded without
        // line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, state.buffer);
        try {
            JSONObject body = new JSONObject();
            body.put("sequence", seq);
            body.put("width", state.bounds.width());
            body.put("height", state.bounds.height());
            body.put("image", Base64.encodeToString(state.buffer.toByteArray(), Base64.NO_WRAP));
            body.put("views", views);
            HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status outside 200 to 299 fails: 204 passes and 304 throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(String.valueOf(connection.getResponseCode()));
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter reads the whole body as one token; an empty body parses as an
                // empty object.
                String text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "{}";
                return new JSONObject(text);
            }
        } catch (IOException | JSONException e) {
            // I/O, status and parse failures all reach the caller as one UploadException naming
            // the URL.
            throw new UploadException(uploadUrl, e);
        }
    }

    void handleResponse(JSONObject response) {
        // A successful reply resets the failure count, so the next delay starts again at the base.
        backoff.failures = 0;
        Logger.debug(ActivityViewTracker.TAG, response.toString());
    }

    static final class Backoff {
        int failures;
        long until;

        void delay(long baseMs) {
            // The delay doubles with each earlier failure, capped at 256 times the base: with 1000
            // ms, the first call waits 1 s, the second 2 s, and the ninth onward 256 s.
            until = System.currentTimeMillis() + (baseMs << Math.min(failures++, 8));
        }
    }
}
