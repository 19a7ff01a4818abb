/*
 * Immutable description of what the views should show: an id, a base list of bindings and an
 * overlay list. create takes a fresh id from a shared counter. withOverlay and forTarget keep that
 * id while they replace the overlay or narrow the bindings to one target. getBindings joins the
 * base and then the overlay.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// The bindings shown on screen: those of the current snapshot (a new id each time) plus the preview/editor overlay.
class ViewState {
    /**
     * Counter shared by all states, so the first state created gets id 1.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    private final int id;
    private final List<BindingSnapshot> base;
    private final List<BindingSnapshot> overlay;

    private ViewState(int id, List<BindingSnapshot> base, List<BindingSnapshot> overlay) {
        this.id = id;
        this.base = base;
        this.overlay = overlay;
    }

    static ViewState create() {
        return create(Collections.<BindingSnapshot>emptyList());
    }

    static ViewState create(List<BindingSnapshot> base) {
        return new ViewState(ids.incrementAndGet(), base, Collections.<BindingSnapshot>emptyList());
    }

    static List<BindingSnapshot> bindingsOf(List<ExperimentRecord> records) {
        List<BindingSnapshot> found = new ArrayList<BindingSnapshot>();
        // Only binding snapshots are kept; every other kind of snapshot is dropped.
        for (Snapshot snapshot : ExperimentRecord.toSnapshots(records)) {
            if (snapshot instanceof BindingSnapshot) {
                found.add((BindingSnapshot) snapshot);
            }
        }
        return found;
    }

    ViewState withOverlay(List<BindingSnapshot> overlay) {
        return new ViewState(id, base, overlay);
    }

    // the bindings for the view with this id name
    ViewState forTarget(String name) {
        List<BindingSnapshot> own = new ArrayList<BindingSnapshot>();
        for (BindingSnapshot binding : getBindings()) {
            // A null name matches nothing, so a view without an id name gets an empty state.
            if (name != null && name.equals(binding.target)) {
                own.add(binding);
            }
        }
        // The overlay bindings are already part of the new base, in their order, so the overlay is
        // left empty.
        return new ViewState(id, own, Collections.<BindingSnapshot>emptyList());
    }

    Integer getId() {
        return id;
    }

    // the later bindings win
    List<BindingSnapshot> getBindings() {
        List<BindingSnapshot> all = new ArrayList<BindingSnapshot>(base);
        all.addAll(overlay);
        return all;
    }
}
