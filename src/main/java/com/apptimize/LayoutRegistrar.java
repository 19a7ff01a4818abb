/*
 * Adds one property key to a PropertyRegistry, binding LinearLayout to a LinearLayoutAccessor
 * wrapped by Accessors.of, with the key text produced by decode.
 */
package com.apptimize;

import android.widget.LinearLayout;

/**
 * Registers the property key for LinearLayout.
 */
public class LayoutRegistrar {
    /**
     * Computed once in the static initializer, so every register call uses the same interned
     * String.
     */
    private static final String key = decode("");
    final static String TAG = LayoutRegistrar.class.getSimpleName();

    public static void register(PropertyRegistry registry) {
        registry.add(PropertyKey.create(key, Accessors.of(new LinearLayoutAccessor()), LinearLayout.class));
    }

    // Strings are stored XOR-masked with a five-step key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 114;
                    break;
            }
            // Each char is XORed with the mask chosen by its index mod 5; XOR undoes itself, so
            // the same step maps output back to input, and intern makes equal results share one
            // instance.
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
