/*
 * Registers one unnamed numeric property on every View. Reads report only the left padding, and
 * writes set all four sides to the same value. At density 2.0, a left padding of 30 px reads as
 * 15.0, and writing 15.3 gives round(30.6) = 31 px.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

class ResourceBindings {
    // padding in dp, turned into pixels through the display metrics
    static void register(PropertyRegistry registry, final Resources resources) {
        registry.add(new PropertyKey("", ValueHolder.NUMBER, null, new Accessors() {
            @Override
            Object get(View view) {
                return view.getPaddingLeft() / resources.getDisplayMetrics().density;
            }

            @Override
            void set(View view, Object value) {
                int px = Math.round(((Number) value).floatValue() * resources.getDisplayMetrics().density);
                view.setPadding(px, px, px, px);
            }
        }, View.class));
    }
}
