package com.apptimize;

// Stands for the user's bucketing key (or seed) in the hash.
final class ExpressionCondition extends Condition2 {
    static final String KEY = "expression";

    ExpressionCondition(String expression) {
        super(KEY, expression);
    }
}
