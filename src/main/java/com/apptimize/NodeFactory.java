/*
 * Keeps one ViewTracker per view in a weak map and creates it on the first request. It also
 * registers itself as that view's attach-state listener, so every later attach or detach is
 * forwarded to the added listeners, with the view's tracker on attach.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Builds the tracker that applies bindings to a view, and tells its listeners when a tracked view
// is attached to or detached from its window.
final class NodeFactory implements View.OnAttachStateChangeListener {
    static boolean debug;

    interface Listener {
        void onAttached(View view, ViewTracker tracker);

        void onDetached(View view);
    }

    private final PropertyRegistry registry;
    /**
     * Weak keys let a view that is no longer referenced elsewhere be collected along with its
     * tracker entry.
     */
    private final Map<View, ViewTracker> trackers = new WeakHashMap<>();
    /**
     * Copy-on-write, so listeners can be added while a callback is iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    NodeFactory(ClassLoader classLoader, PropertyRegistry registry, EventDispatcher executor, StyleSink styleSink, ApptimizeConfig config) {
        this.registry = registry;
    }

    NodeFactory getObserver() {
        return this;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    synchronized ViewTracker trackerFor(View view) {
        ViewTracker tracker = trackers.get(view);
        if (tracker == null) {
            trackers.put(view, tracker = new ViewTracker(view, registry));
            // The listener is registered only when the tracker is first made, so repeat calls add
            // no duplicate.
            view.addOnAttachStateChangeListener(this);
            // A view that is already attached gets no attach callback, so it is announced here by
            // hand. This runs under the lock, and the nested synchronized block re-enters it
            // because Java locks are reentrant.
            if (view.isAttachedToWindow()) {
                onViewAttachedToWindow(view);
            }
        }
        return tracker;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        ViewTracker tracker;
        // Only the map read is locked; the listeners run outside the lock.
        synchronized (this) {
            tracker = trackers.get(view);
        }
        for (Listener listener : listeners) {
            listener.onAttached(view, tracker);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // The tracker stays in the map after a detach and is reused when the view attaches again.
        for (Listener listener : listeners) {
            listener.onDetached(view);
        }
    }
}
