/*
 * Fluent builder for KeyChangeAttribute: setNewKey stores the key and returns this for chaining,
 * and build() copies the key into a new record.
 */
package com.apptimize;

/**
 * The kind passed to the constructor is chosen by KeyChangeAttribute.create().
 */
final class KeyChangeBuilder extends AbstractBuilder<KeyChangeBuilder, KeyChangeAttribute> {
    String newKey;

    KeyChangeBuilder(AttributeKinds kind) {
        super(kind);
    }

    KeyChangeBuilder setNewKey(String newKey) {
        this.newKey = newKey;
        return this;
    }

    @Override
    protected KeyChangeBuilder self() {
        return this;
    }

    @Override
    public KeyChangeAttribute build() {
        return new KeyChangeAttribute(this);
    }
}
