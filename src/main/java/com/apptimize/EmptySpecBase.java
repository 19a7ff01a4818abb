/*
 * Builder base whose build wraps the builder itself in an EmptyAttribute; T is the concrete
 * builder type.
 */
package com.apptimize;

abstract class EmptySpecBase<T extends EmptySpecBase<T>> extends AbstractBuilder<T, EmptyAttribute> {
    EmptySpecBase(AttributeKinds kind) {
        super(kind);
    }

    @Override
    public EmptyAttribute build() {
        return new EmptyAttribute(this);
    }
}
