package com.apptimize;

// A dotted key path into the user's attributes, then into the base attributes.
final class ExpressionOperand extends Operand {
    private final String[] path;

    ExpressionOperand(String expression, ApptimizeConfig cfg) {
        super(72, expression);
        // Split takes a regex, hence the escaped dot: "a.b" gives the path [a, b].
        path = expression.split("\\.");
    }

    @Override
    Object resolve(EvalContext ctx) {
        Object value = walk(ctx.getAttributes(), path);
        return value != null ? value : walk(ctx.getBaseAttributes(), path);
    }

    @Override
    boolean isKeypathMissing(EvalContext ctx) {
        return resolve(ctx) == null;
    }
}
