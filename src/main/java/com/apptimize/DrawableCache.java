/*
 * Declares a cache that stores drawables, maps them to and from URIs, and exposes the Resources it
 * works against.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface DrawableCache {
    Drawable loadDrawable(URI uri);

    void store(Drawable drawable);

    URI toUri(Drawable drawable) throws URISyntaxException;

    Resources getResources();
}
