/*
 * Builder that carries one int, which stays 0 unless setCount is called, and hands itself to
 * IntAttribute on build.
 */
package com.apptimize;

abstract class IntSpecBase<T extends IntSpecBase<T>> extends AbstractBuilder<T, IntAttribute> {
    int value;

    IntSpecBase(AttributeKinds kind) {
        super(kind);
    }

    T setCount(int value) {
        this.value = value;
        return self();
    }

    @Override
    public IntAttribute build() {
        return new IntAttribute(this);
    }
}
