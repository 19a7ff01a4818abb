/*
 * Builder base for LongAndEntryAttribute: the id and entry setters return self(), so chained calls
 * keep the subclass type, and build() hands the builder to the attribute.
 */
package com.apptimize;

abstract class LongAndEntrySpec<T extends LongAndEntrySpec<T>> extends AbstractBuilder<T, LongAndEntryAttribute> {
    /**
     * This stays 0 when id() is never called.
     */
    long id;
    /**
     * This stays null when entry() is never called.
     */
    TimestampTriple entry;

    LongAndEntrySpec(AttributeKinds kind) {
        super(kind);
    }

    T id(long id) {
        this.id = id;
        return self();
    }

    T entry(TimestampTriple entry) {
        this.entry = entry;
        return self();
    }

    @Override
    public LongAndEntryAttribute build() {
        return new LongAndEntryAttribute(this);
    }
}
