/*
 * Walks an argument array recursively and throws IllegalArgumentException at the first value that
 * is not null, a String, a Number, a Boolean, a Character, an object array, or a Serializable
 * collection or map whose contents pass the same test.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Map;

// Rejects arguments that cannot be sent to another process inside a Bundle
final class ArgumentValidator {
    private ArgumentValidator() {
    }

    static void validate(Object[] args) {
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            // For example, a list of strings passes only if the list class is Serializable, as
            // ArrayList is, and a HashMap with a View value fails on that value.
            if (arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean || arg instanceof Character) {
                continue;
            }
            if (arg instanceof Object[]) {
                validate((Object[]) arg);
            } else if (arg instanceof Collection && arg instanceof java.io.Serializable) {
                validate(((Collection<?>) arg).toArray());
            } else if (arg instanceof Map && arg instanceof java.io.Serializable) {
                // Keys and values are checked separately.
                validate(((Map<?, ?>) arg).keySet().toArray());
                validate(((Map<?, ?>) arg).values().toArray());
            } else {
                // Stops at the first failure, so later arguments are not checked.
                throw new IllegalArgumentException("Cannot send across processes: " + arg.getClass().getName());
            }
        }
    }
}
