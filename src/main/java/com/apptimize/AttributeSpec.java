/*
 * Base builder for records that hold a start and an end time. The setters return the concrete
 * builder through self so that calls chain, and build yields a TimestampPairAttribute.
 */
package com.apptimize;

abstract class AttributeSpec<T extends AttributeSpec<T>> extends AbstractBuilder<T, TimestampPairAttribute> {
    long startTime;
    long endTime;

    protected AttributeSpec(AttributeKinds kind) {
        super(kind);
    }

    T setFrom(long startTime) {
        this.startTime = startTime;
        return self();
    }

    T setTo(long endTime) {
        this.endTime = endTime;
        return self();
    }

    @Override
    public TimestampPairAttribute build() {
        return new TimestampPairAttribute(this);
    }
}
