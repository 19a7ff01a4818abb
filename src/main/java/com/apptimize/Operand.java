package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The left-hand side of a Condition; written back under the key Condition.fromJson reads it from.
abstract class Operand {
    final String text;
    private final int keyIndex;

    Operand(int keyIndex, String text) {
        this.keyIndex = keyIndex;
        this.text = text;
    }

    void writeJson(JSONObject json) throws JSONException {
        // keyIndex picks the JSON key from Condition.STRINGS and must be within its range.
        json.put(Condition.STRINGS[keyIndex], text);
    }

    abstract Object resolve(EvalContext ctx);

    boolean isKeypathMissing(EvalContext ctx) {
        // Never missing by default; subclasses that read a path override this.
        return false;
    }

    void reportMissingValue() {
        Logger.debugTagged(Condition.TAG, "No value for " + getClass().getSimpleName() + " " + text);
    }

    // A user attribute, else a base (device/app) attribute.
    static Object valueOf(EvalContext ctx, String name) {
        Object value = ctx.getAttributes().get(name);
        // A user value wins; base attributes are consulted only when it is null.
        return value != null ? value : ctx.getBaseAttributes().get(name);
    }

    static Object walk(Object root, String[] path) {
        for (String key : path) {
            // A step on a non-map gives null, which stays null; {"a":{"b":1}} with [a,b] gives 1,
            // with [a,c] gives null.
            root = root instanceof Map ? ((Map<?, ?>) root).get(key) : null;
        }
        return root;
    }
}
