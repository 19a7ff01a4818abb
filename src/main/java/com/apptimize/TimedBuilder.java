/*
 * Abstract fluent builder for start time, end time and duration, each left at 0 until set. Every
 * setter returns self() so calls chain on the subclass type, and build() passes the whole builder
 * to TripleTimestampAttribute.
 */
package com.apptimize;

abstract public class TimedBuilder<T extends TimedBuilder<T>> extends AbstractBuilder<T, TripleTimestampAttribute> {

    long startTime;
    long endTime;
    long duration;

    public TimedBuilder(AttributeKinds attributeKinds) {
        super(attributeKinds);
    }

    public T setStartTime(long time) {
        this.startTime = time;
        return self();
    }

    public T setEndTime(long time) {
        this.endTime = time;
        return self();
    }

    public T setDuration(long duration) {
        this.duration = duration;
        return self();
    }

    @Override
    public TripleTimestampAttribute build() {
        return new TripleTimestampAttribute(this);
    }
}
