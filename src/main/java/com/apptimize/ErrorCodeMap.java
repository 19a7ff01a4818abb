/*
 * Wraps a single error code in a one-entry map whose key is decoded once when the class loads. The
 * code is also kept as a field.
 */
package com.apptimize;

import java.util.HashMap;

final class ErrorCodeMap extends HashMap<String, Object> {
    /**
     * Computed during static initialisation, before any constructor can pass it to put.
     */
    private static final String codeKey = decodeCodeKey();
    final String errorCode;

    ErrorCodeMap(String errorCode) {
        this.errorCode = errorCode;
        put(codeKey, errorCode);
    }

    // Each character is XORed with a repeating five-value key
    private static String decodeCodeKey() {
        char[] charArray = "".toCharArray();
        int length = charArray.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key cycles through five values by index, so the character at index 6 falls on
            // position 1 and is XORed with 29.
            switch (index % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 123;
                    break;
            }
            charArray[index] = (char) (charArray[index] ^ key);
            index++;
        }
        // Interning makes the map key the canonical instance of its text.
        return new String(charArray).intern();
    }
}
