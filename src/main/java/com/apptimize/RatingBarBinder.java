/*
 * Registers one unnamed numeric property on RatingBar views that reads and writes the number of
 * stars. A written 4.6 becomes 4 through intValue.
 */
package com.apptimize;

import android.view.View;
import android.widget.RatingBar;

class RatingBarBinder {
    static void register(PropertyRegistry registry) {
        registry.add(new PropertyKey("", ValueHolder.NUMBER, null, new Accessors() {
            @Override
            Object get(View view) {
                return ((RatingBar) view).getNumStars();
            }

            @Override
            void set(View view, Object value) {
                ((RatingBar) view).setNumStars(((Number) value).intValue());
            }
        }, RatingBar.class));
    }
}
