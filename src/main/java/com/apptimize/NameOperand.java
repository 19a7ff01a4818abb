/*
 * An operand resolved by looking up its text as an attribute name, user attributes first.
 */
package com.apptimize;

final class NameOperand extends Operand {
    NameOperand(String name) {
        super(71, name);
    }

    @Override
    Object resolve(EvalContext ctx) {
        return valueOf(ctx, text);
    }
}
