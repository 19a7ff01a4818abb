/*
 * An operand whose value is its own text, whatever the context.
 */
package com.apptimize;

final class LiteralOperand extends Operand {
    LiteralOperand(String literal) {
        super(66, literal);
    }

    @Override
    Object resolve(EvalContext ctx) {
        return text;
    }
}
