package com.apptimize;

import android.view.View;
import android.widget.TextView;

class TextViewBindings {
    static void register(PropertyRegistry registry) {
        registry.add(new PropertyKey("", ValueHolder.TEXT, new CharSequenceConverter(), new Accessors() {
            @Override
            Object get(View view) {
                return ((TextView) view).getText();
            }

            @Override
            void set(View view, Object value) {
                ((TextView) view).setText((CharSequence) value);
            }
        }, TextView.class));
        registry.add(new PropertyKey("", ValueHolder.NUMBER, null, new Accessors() {
            @Override
            Object get(View view) {
                return ((TextView) view).getCurrentTextColor();
            }

            @Override
            void set(View view, Object value) {
                ((TextView) view).setTextColor(((Number) value).intValue());
            }
        }, TextView.class));
    }
}
