/*
 * Concrete builder for ExperimentListAttribute; self returns this, so the base class's chained
 * setters yield this type.
 */
package com.apptimize;

final class ExperimentListSpec extends ExperimentListSpecBase<ExperimentListSpec> {
    ExperimentListSpec(AttributeKinds kind) {
        super(kind);
    }

    @Override
    protected ExperimentListSpec self() {
        return this;
    }
}
