/*
 * Builds a string-keyed map that records a code and an attribute under two keys, and keeps the
 * owning Telemetry and both values as fields. The keys come from getDecodedStrings, which runs
 * decode over a fixed table once at class load and caches the interned results in a static array
 * shared by every instance.
 */
package com.apptimize;

import java.util.HashMap;

class CodeAttrMap extends HashMap<String, Object> {
    /**
     * Filled during static initialisation, before any constructor runs, so indices 0 and 1 are
     * present when the constructor reads them.
     */
    private static final String[] decodedStrings = getDecodedStrings();
    final String attr;
    final String code;
    final Telemetry owner;

    CodeAttrMap(Telemetry owner, String code, String attr) {
        this.owner = owner;
        this.code = code;
        this.attr = attr;
        put(decodedStrings[0], code);
        put(decodedStrings[1], attr);
        // While debug logging is on, each construction flips the shared DebugFlags.toggled value.
        if (Logger.debugEnabled) {
            DebugFlags.toggled = !DebugFlags.toggled;
        }
    }

    private static String[] getDecodedStrings() {
        String[] encodedStrings = {"", ""};
        String[] stringArray = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++) {
            stringArray[index] = decode(encodedStrings[index]);
        }
        return stringArray;
    }

    // Each character is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] charArray = encoded.toCharArray();
        int length = charArray.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key position is index % 5, so the character at index 7 uses position 2 and is
            // XORed with 54.
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 25;
                    break;
            }
            charArray[index] = (char) (charArray[index] ^ key);
            index++;
        }
        // Interning makes equal decoded keys share one String instance.
        return new String(charArray).intern();
    }
}
