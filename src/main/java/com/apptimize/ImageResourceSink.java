/*
 * Keeps the loader's two maps, URI to drawable and drawable to URI, in step. Each access locks on
 * the loader, so other code synchronized on the loader sees both maps change together.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

// Drawables by URI from the loader; a drawable read off a view gets a local URI so it can be put back.
class ImageResourceSink implements DrawableCache {
    final ImageLoader loader;

    ImageResourceSink(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public Drawable loadDrawable(URI uri) {
        synchronized (loader) {
            return loader.drawables.get(uri);
        }
    }

    @Override
    public void store(Drawable drawable) {
        synchronized (loader) {
            // Only the first store of a drawable gives it a URI; storing it again keeps the URI it
            // already has.
            if (!loader.drawableUris.containsKey(drawable)) {
                // The drawable: scheme with the identity hash ties the URI to this object, not to
                // its contents.
                URI uri = URI.create("drawable:" + System.identityHashCode(drawable));
                loader.drawables.put(uri, drawable);
                loader.drawableUris.put(drawable, uri);
            }
        }
    }

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException {
        URI uri;
        synchronized (loader) {
            uri = loader.drawableUris.get(drawable);
        }
        // Thrown after leaving the lock, for a drawable that store never saw.
        if (uri == null) {
            throw new URISyntaxException(String.valueOf(drawable), "unknown drawable");
        }
        return uri;
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }
}
