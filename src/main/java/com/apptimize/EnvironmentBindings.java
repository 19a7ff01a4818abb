/*
 * register adds one property, with an empty name and kind TEXT, for ImageView. Its getter turns
 * the view's drawable into a URI string and its setter loads a drawable from such a string, both
 * through one DrawableCache made by the loader.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.net.URI;
import java.net.URISyntaxException;

// Image properties whose values are URIs of drawables known to the loader's sink.
class EnvironmentBindings {
    static void register(PropertyRegistry registry, ImageLoader loader) {
        // This one sink serves both the getter and the setter.
        final DrawableCache sink = loader.createSink();
        registry.add(new PropertyKey("", ValueHolder.TEXT, null, new Accessors() {
            @Override
            Object get(View view) {
                return uriOf(sink, ((ImageView) view).getDrawable());
            }

            @Override
            void set(View view, Object value) {
                // an image that failed to load leaves the view as it was
                Drawable drawable = drawableOf(sink, value);
                // A null value clears the image; a non-null value that loads nothing leaves the
                // view unchanged.
                if (drawable != null || value == null) {
                    ((ImageView) view).setImageDrawable(drawable);
                }
            }
        }, ImageView.class));
    }

    static String uriOf(DrawableCache sink, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The drawable is stored in the sink before it is converted to a URI.
        sink.store(drawable);
        try {
            return sink.toUri(drawable).toString();
        } catch (URISyntaxException e) {
            // A URISyntaxException is rethrown as a ViewAccessException carrying the same message.
            throw new ViewAccessException(e.getMessage(), e);
        }
    }

    static Drawable drawableOf(DrawableCache sink, Object value) {
        try {
            // The value must be a String; any other type throws ClassCastException.
            return value == null ? null : sink.loadDrawable(new URI((String) value));
        } catch (URISyntaxException e) {
            throw new ViewAccessException(e.getMessage(), e);
        }
    }
}
