/*
 * Maps each key to a view extension and to a list of experiment bindings. Every method is
 * synchronized on the cache. With weak keys, both maps drop an entry once its key is no longer
 * strongly reachable.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

// Each key's view extension and bindings.
class ViewCache<K> {
    private final Map<K, ViewExtension> views;
    private final Map<K, List<Experiment>> bindings;

    ViewCache(boolean weakKeys) {
        views = weakKeys ? new WeakHashMap<K, ViewExtension>() : new HashMap<K, ViewExtension>();
        bindings = weakKeys ? new WeakHashMap<K, List<Experiment>>() : new HashMap<K, List<Experiment>>();
    }

    synchronized ViewExtension getView(K key) {
        return views.get(key);
    }

    synchronized void putView(K key, ViewExtension view) {
        views.put(key, view);
    }

    /**
     * A registered key maps to null until a view is put for it, so those entries are skipped. The
     * returned copy can be iterated without holding the lock.
     */
    synchronized Collection<ViewExtension> getViews() {
        List<ViewExtension> found = new ArrayList<ViewExtension>();
        for (ViewExtension view : views.values()) {
            if (view != null) {
                found.add(view);
            }
        }
        return found;
    }

    synchronized List<Experiment> getBindings(K key) {
        return bindings.get(key);
    }

    synchronized void putBindings(K key, List<Experiment> list) {
        bindings.put(key, list);
    }

    synchronized Set<K> getKeys() {
        return new HashSet<K>(views.keySet());
    }

    /**
     * Reserves the key with a null view, never overwriting an existing view; getKeys then includes
     * it.
     */
    synchronized void register(K key) {
        if (!views.containsKey(key)) {
            views.put(key, null);
        }
    }

    synchronized void remove(K key) {
        views.remove(key);
        bindings.remove(key);
    }
}
