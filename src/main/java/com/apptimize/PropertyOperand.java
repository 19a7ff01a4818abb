package com.apptimize;

final class PropertyOperand extends Operand {
    PropertyOperand(String name) {
        super(75, name);
    }

    static String propertyNameOf(PropertyOperand p) {
        return p.text;
    }

    @Override
    Object resolve(EvalContext ctx) {
        return ctx.getLookup().get(text);
    }
}
