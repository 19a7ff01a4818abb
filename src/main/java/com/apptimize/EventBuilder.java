/*
 * Concrete EmptySpecBase whose self() returns this, so inherited chained calls return
 * EventBuilder.
 */
package com.apptimize;

class EventBuilder extends EmptySpecBase<EventBuilder> {
    protected EventBuilder(AttributeKinds attributeKinds) {
        super(attributeKinds);
    }

    @Override
    protected EventBuilder self() {
        return this;
    }
}
