package com.apptimize;

class SessionBuilder extends BuilderBase<SessionBuilder> {
    protected SessionBuilder(AttributeKinds attributeKinds) {
        super(attributeKinds);
    }

    @Override
    protected SessionBuilder self() {
        return this;
    }
}
