package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Applies the property bindings of one View and keeps the values they replaced, to restore them.
final class ViewTracker {
    static final String TAG = ViewTracker.class.getSimpleName();
    final PropertyRegistry propertyRegistry;
    /**
     * Maps each bound property to the value it had before it was bound.
     */
    final Map<PropertyKey, Object> bindings = new HashMap<>();
    private final View view;
    ViewState state = ViewState.create();
    boolean updating;

    ViewTracker(View view, PropertyRegistry propertyRegistry) {
        this.view = view;
        this.propertyRegistry = propertyRegistry;
    }

    // the bindings of this view; they are applied on the view's thread
    void update(ViewState state) {
        // The state is stored at once, but the change to the view waits until the posted task
        // runs.
        this.state = state;
        view.post(new RefreshTask(this, view));
    }

    // restores the original value of each property that is no longer bound
    void prune(Set<PropertyKey> bound) {
        // Entries are removed through the iterator so the map can change during the loop; each one
        // is removed before its value is written back.
        for (Iterator<Map.Entry<PropertyKey, Object>> it = bindings.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PropertyKey, Object> e = it.next();
            if (!bound.contains(e.getKey())) {
                it.remove();
                new ValueUpdate(this, e.getKey(), view, e.getValue()).run();
            }
        }
    }
}
