package com.apptimize;

final class TimestampPairSpec extends AttributeSpec<TimestampPairSpec> {
    TimestampPairSpec(AttributeKinds kind) {
        super(kind);
    }

    @Override
    protected TimestampPairSpec self() {
        return this;
    }
}
