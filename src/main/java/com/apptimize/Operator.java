/*
 * The comparison and logic operators of conditions, each with a lowercase wire token.
 */
package com.apptimize;

import java.util.Locale;

enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_THAN_OR_EQUAL,
    LESS_THAN, LESS_THAN_OR_EQUAL, IS_TRUE, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT,
    RESULT_NULL, RESULT_NOT_NULL, VALUE_NULL, VALUE_NOT_NULL, KEY_EXISTS, KEY_NOT_EXISTS,
    IS_OPERATOR, IS_NOT_OPERATOR, INVALID;

    // The wire token, read back by fromString.
    @Override
    public String toString() {
        // Locale.ROOT keeps the lowercasing the same on every device locale; IS_TRUE becomes
        // "is_true".
        return name().toLowerCase(Locale.ROOT);
    }

    static Operator fromString(String token) {
        for (Operator op : values()) {
            // INVALID is skipped so that its own token never parses; any unknown token, null
            // included, yields INVALID.
            if (op != INVALID && op.toString().equals(token)) {
                return op;
            }
        }
        return INVALID;
    }
}
