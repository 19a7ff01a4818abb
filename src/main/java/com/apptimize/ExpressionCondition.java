package com.apptimize;

// Stands for the user's bucketing key (or seed) in the hash.
final class ExpressionCondition extends HashCondition {
    /**
     * JSON key of this kind; fromJson uses it whenever the StringCondition key is absent.
     */
    static final String KEY = "expression";

    ExpressionCondition(String expression) {
        super(KEY, expression);
    }
}
