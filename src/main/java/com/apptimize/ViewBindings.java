/*
 * Registers two numeric properties for every View, read and written through accessor pairs on its
 * alpha and its visibility.
 */
package com.apptimize;

import android.view.View;

class ViewBindings {
    static void register(PropertyRegistry registry) {
        registry.add(new PropertyKey("", ValueHolder.NUMBER, null, new Accessors() {
            @Override
            Object get(View view) {
                return view.getAlpha();
            }

            @Override
            void set(View view, Object value) {
                // Any Number is accepted; for example, a JSON integer 1 becomes alpha 1.0f.
                view.setAlpha(((Number) value).floatValue());
            }
        }, View.class));
        registry.add(new PropertyKey("", ValueHolder.NUMBER, null, new Accessors() {
            @Override
            Object get(View view) {
                return view.getVisibility();
            }

            @Override
            void set(View view, Object value) {
                // intValue truncates, so 4.7 would become 4.
                view.setVisibility(((Number) value).intValue());
            }
        }, View.class));
    }
}
