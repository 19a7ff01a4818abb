/*
 * Registers a boolean property on Button views that reads and writes the all-caps setting. It
 * casts the view to Button and the value to Boolean.
 */
package com.apptimize;

import android.view.View;
import android.widget.Button;

class ButtonBindings {
    static void register(PropertyRegistry registry) {
        registry.add(new PropertyKey("", ValueHolder.BOOLEAN, null, new Accessors() {
            @Override
            Object get(View view) {
                return ((Button) view).isAllCaps();
            }

            @Override
            void set(View view, Object value) {
                ((Button) view).setAllCaps((Boolean) value);
            }
        }, Button.class));
    }
}
