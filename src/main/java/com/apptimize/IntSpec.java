/*
 * Concrete builder for IntAttribute; self returns this, so chained setters keep this type.
 */
package com.apptimize;

final class IntSpec extends IntSpecBase<IntSpec> {
    IntSpec(AttributeKinds kind) {
        super(kind);
    }

    @Override
    protected IntSpec self() {
        return this;
    }
}
