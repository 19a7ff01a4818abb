/*
 * Passes each loaded bitmap, with its URI and request id, on to the owning image loader.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

class BitmapLoadListener {
    final ImageLoader loader;

    BitmapLoadListener(ImageLoader loader) {
        this.loader = loader;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        loader.onBitmapLoaded(uri, bitmap, requestId);
    }
}
