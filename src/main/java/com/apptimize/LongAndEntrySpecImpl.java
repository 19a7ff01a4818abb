/*
 * The concrete LongAndEntrySpec; its self() returns this, which closes the recursive generic type.
 */
package com.apptimize;

final class LongAndEntrySpecImpl extends LongAndEntrySpec<LongAndEntrySpecImpl> {
    LongAndEntrySpecImpl(AttributeKinds kind) {
        super(kind);
    }

    @Override
    protected LongAndEntrySpecImpl self() {
        return this;
    }
}
