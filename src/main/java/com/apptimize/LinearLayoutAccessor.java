/*
 * Reads and writes a LinearLayout's orientation as a boxed int.
 */
package com.apptimize;

import android.view.View;
import android.widget.LinearLayout;

// The orientation of a LinearLayout.
class LinearLayoutAccessor extends Accessors {
    @Override
    Object get(View view) {
        // Throws ClassCastException when the view is not a LinearLayout.
        return ((LinearLayout) view).getOrientation();
    }

    /**
     * value may be any Number; intValue narrows it, so 1.9 becomes 1.
     */
    @Override
    void set(View view, Object value) {
        ((LinearLayout) view).setOrientation(((Number) value).intValue());
    }
}
