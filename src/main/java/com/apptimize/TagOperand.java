package com.apptimize;

final class TagOperand extends Operand {
    TagOperand(String tag) {
        super(70, tag);
    }

    @Override
    Object resolve(EvalContext ctx) {
        return ctx.getAttributeSets().get(text);
    }
}
