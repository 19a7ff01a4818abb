/*
 * Loads images by URI on the executor and hands the decoded bitmap, or null on failure, to the
 * listener through uiHandler, together with the caller's request id. getBitmap tries the cache
 * first, downloads only on a miss, and stores the downloaded bytes before decoding them.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;

// Image bytes from the cache, else downloaded and cached; decoded, results posted on the UI thread.
class BitmapFetcher {
    final BitmapLoadListener listener;
    final ExecutorService executor;
    final UiHandler uiHandler;
    final ImageCache cache;

    BitmapFetcher(BitmapLoadListener listener, Context context, ExecutorService executor, UiHandler uiHandler, ImageCache cache) {
        this.listener = listener;
        this.executor = executor;
        this.uiHandler = uiHandler;
        this.cache = cache;
    }

    Bitmap getBitmap(URI uri) {
        try {
            byte[] bytes = cache.read(uri);
            if (bytes == null) {
                bytes = download(uri);
                // Bytes are cached before they are decoded, so data that fails to decode is still
                // stored and is served from the cache next time.
                cache.storeBytes(uri, bytes);
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | IllegalArgumentException e) {
            Logger.warningTaggedWithThrowable(ImageLoader.TAG, uri.toString(), e);
            return null;
        }
    }

    void fetch(final URI uri, final int requestId) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(uri);
                // The bitmap is posted through uiHandler rather than delivered on the executor
                // thread. The requestId lets the listener match the result to its request.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBitmapLoaded(uri, bitmap, requestId);
                    }
                });
            }
        });
    }

    static byte[] download(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KB chunks until read reports end of stream.
            // Try-with-resources closes the stream even when reading fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
