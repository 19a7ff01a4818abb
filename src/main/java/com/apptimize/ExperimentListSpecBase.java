/*
 * Builder base that holds an id set and a list of timestamp entries for an
 * ExperimentListAttribute. Each setter stores its argument and returns self(), so calls chain on
 * the concrete subtype. build hands the whole builder to the attribute constructor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class ExperimentListSpecBase<T extends ExperimentListSpecBase<T>> extends AbstractBuilder<T, ExperimentListAttribute> {
    /**
     * Starts as an empty set until ids() replaces it.
     */
    Set<Long> ids = new HashSet<Long>();
    List<TimestampTriple> entries = new ArrayList<TimestampTriple>();

    ExperimentListSpecBase(AttributeKinds kind) {
        super(kind);
    }

    T ids(Set<Long> ids) {
        // Keeps the caller's set itself, so later changes the caller makes to it are seen by this
        // builder.
        this.ids = ids;
        return self();
    }

    T entries(List<TimestampTriple> entries) {
        this.entries = entries;
        return self();
    }

    @Override
    public ExperimentListAttribute build() {
        return new ExperimentListAttribute(this);
    }
}
