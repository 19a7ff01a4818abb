/*
 * Base of the fluent builders that collect an event's fields before build() turns them into a
 * concrete EventRecord2. Each setter stores one value and returns self(), so a chain of calls
 * keeps the concrete builder type and can end in that builder's own methods.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * T is the concrete builder itself and R is the record its build() produces.
 */
abstract class AbstractBuilder<T extends AbstractBuilder<T, R>, R extends EventRecord2> {
    final AttributeKinds kind;
    String key;
    long timestamp;
    long elapsed;
    long session;
    long orderedTime;
    long sequence;
    Map<String, Object> attributes;
    ExperimentType experiment;

    AbstractBuilder(AttributeKinds kind) {
        this.kind = kind;
    }

    protected abstract T self();

    public abstract R build();

    AttributeKinds getType() {
        return kind;
    }

    T setKey(String key) {
        this.key = key;
        return self();
    }

    long getTimestamp() {
        return timestamp;
    }

    long getElapsed() {
        return elapsed;
    }

    T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    T setElapsed(long elapsed) {
        this.elapsed = elapsed;
        return self();
    }

    T setSession(long session) {
        this.session = session;
        return self();
    }

    T setOrderedTime(long orderedTime) {
        this.orderedTime = orderedTime;
        return self();
    }

    T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    T setAttributes(Map<String, Object> attributes) {
        // The map is copied, so later changes to the caller's map do not reach the builder, and a
        // null map throws NullPointerException here.
        this.attributes = new HashMap<String, Object>(attributes);
        return self();
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    ExperimentType getExperiment() {
        return experiment;
    }
}
