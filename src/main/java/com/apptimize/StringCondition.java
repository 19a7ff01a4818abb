package com.apptimize;

final class StringCondition extends Condition2 {
    static final String KEY = "string";

    StringCondition(String key) {
        super(KEY, key);
    }

    String getKey() {
        return value;
    }
}
