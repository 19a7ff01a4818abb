/*
 * Registers one unnamed numeric property on ProgressBar views that reads and writes the bar's
 * maximum. Written values are narrowed with intValue, so 7.9 sets a maximum of 7.
 */
package com.apptimize;

import android.view.View;
import android.widget.ProgressBar;

class ProgressBarBindings {
    static void register(PropertyRegistry registry) {
        registry.add(new PropertyKey("", ValueHolder.NUMBER, null, new Accessors() {
            @Override
            Object get(View view) {
                return ((ProgressBar) view).getMax();
            }

            @Override
            void set(View view, Object value) {
                ((ProgressBar) view).setMax(((Number) value).intValue());
            }
        }, ProgressBar.class));
    }
}
