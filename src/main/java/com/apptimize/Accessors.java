package com.apptimize;

import android.view.View;

// Reads and writes one property of a view.
abstract class Accessors {
    abstract Object get(View view);

    abstract void set(View view, Object value);

    /**
     * Returns the accessor it is given as it stands, with no wrapping.
     */
    static Accessors of(Accessors accessor) {
        return accessor;
    }
}
