/*
 * Concrete EmptySpecBase whose self() returns this, so inherited chained calls return
 * SessionBuilder.
 */
package com.apptimize;

class SessionBuilder extends EmptySpecBase<SessionBuilder> {
    protected SessionBuilder(AttributeKinds attributeKinds) {
        super(attributeKinds);
    }

    @Override
    protected SessionBuilder self() {
        return this;
    }
}
