/*
 * Parses decimal text into a Long, and bad or null input throws NumberFormatException.
 */
package com.apptimize;

final class LongParser implements StringParser<Long> {
    @Override
    public Long parse(String string) {
        return Long.valueOf(string);
    }
}
