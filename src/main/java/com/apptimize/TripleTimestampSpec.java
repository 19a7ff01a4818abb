package com.apptimize;

final class TripleTimestampSpec extends TimedBuilder<TripleTimestampSpec> {
    TripleTimestampSpec(AttributeKinds kind) {
        super(kind);
    }

    @Override
    protected TripleTimestampSpec self() {
        return this;
    }
}
