package com.apptimize;

final class StringCondition extends HashCondition {
    static final String KEY = "string";

    StringCondition(String key) {
        super(KEY, key);
    }

    String getKey() {
        return value;
    }
}
