/*
 * Registers one unnamed text property on every View for its background. Reads ask
 * EnvironmentBindings for the URI of the current drawable, using the loader's cache. Writes first
 * look the value up as a cached image and otherwise treat it as a resource name.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

// The background drawable: a downloaded image by URI, or a resource named "package:type/entry".
class ResourceEnvironmentBindings {
    static void register(PropertyRegistry registry, final Resources resources, ImageLoader loader) {
        final DrawableCache sink = loader.createSink();
        registry.add(new PropertyKey("", ValueHolder.TEXT, null, new Accessors() {
            @Override
            Object get(View view) {
                return EnvironmentBindings.uriOf(sink, view.getBackground());
            }

            @Override
            void set(View view, Object value) {
                Drawable drawable = EnvironmentBindings.drawableOf(sink, value);
                if (drawable == null && value != null) {
                    // getIdentifier returns 0 for an unknown name, which clears the background; a
                    // null value also ends with no background.
                    int id = resources.getIdentifier((String) value, null, null);
                    drawable = id == 0 ? null : resources.getDrawable(id, view.getContext().getTheme());
                }
                view.setBackground(drawable);
            }
        }, View.class));
    }
}
