/*
 * Registers a boolean property on CompoundButton views, such as check boxes and switches, that
 * gets and sets the checked state. It casts the value to Boolean.
 */
package com.apptimize;

import android.view.View;
import android.widget.CompoundButton;

class CheckedBindings {
    static void registerCheckedBinding(PropertyRegistry registry) {
        registry.add(new PropertyKey("", ValueHolder.BOOLEAN, null, new Accessors() {
            @Override
            Object get(View view) {
                return ((CompoundButton) view).isChecked();
            }

            @Override
            void set(View view, Object value) {
                ((CompoundButton) view).setChecked((Boolean) value);
            }
        }, CompoundButton.class));
    }
}
