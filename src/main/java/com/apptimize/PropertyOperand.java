/*
 * An Operand that resolves to the context lookup's value for its text, with 75 passed to Operand.
 */
package com.apptimize;

final class PropertyOperand extends Operand {
    PropertyOperand(String name) {
        super(75, name);
    }

    @Override
    Object resolve(EvalContext ctx) {
        return ctx.getLookup().get(text);
    }
}
