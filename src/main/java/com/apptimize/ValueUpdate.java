/*
 * A task that, when run, writes the stored value into the view's property through
 * PropertyKey.setValue. The tracker reference is only held.
 */
package com.apptimize;

import android.view.View;

class ValueUpdate extends BaseTask {
    final View view;

    final PropertyKey binding;

    final Object value;

    final ViewTracker tracker;

    ValueUpdate(ViewTracker viewTracker, PropertyKey binding, View view, Object value)
    {
        this.tracker = viewTracker;

        this.binding = binding;

        this.view = view;

        this.value = value;
    }

    @Override
    public void run()
    {
        binding.setValue(view, value);
    }
}
