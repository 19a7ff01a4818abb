/*
 * Registers one boolean property for view groups, read and written as their clip-children flag.
 * The setter casts the value to Boolean.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

class ViewGroupBindings {
    static void register(PropertyRegistry registry) {
        registry.add(new PropertyKey("", ValueHolder.BOOLEAN, null, new Accessors() {
            @Override
            Object get(View view) {
                return ((ViewGroup) view).getClipChildren();
            }

            @Override
            void set(View view, Object value) {
                ((ViewGroup) view).setClipChildren((Boolean) value);
            }
        }, ViewGroup.class));
    }
}
