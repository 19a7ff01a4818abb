/*
 * Fluent builder for KeyEndAttribute: setPreviousKey stores the key and returns this for chaining,
 * and build() copies the key into a new record.
 */
package com.apptimize;

/**
 * The kind passed to the constructor is chosen by KeyEndAttribute.create().
 */
final class KeyEndBuilder extends AbstractBuilder<KeyEndBuilder, KeyEndAttribute> {
    String previousKey;

    KeyEndBuilder(AttributeKinds kind) {
        super(kind);
    }

    KeyEndBuilder setPreviousKey(String previousKey) {
        this.previousKey = previousKey;
        return this;
    }

    @Override
    protected KeyEndBuilder self() {
        return this;
    }

    @Override
    public KeyEndAttribute build() {
        return new KeyEndAttribute(this);
    }
}
