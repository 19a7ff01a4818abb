/*
 * Decodes Android Base64 text and turns the IllegalArgumentException thrown for bad input into an
 * IOException.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

final class Base64Decoder {
    private Base64Decoder() {
    }

    static byte[] decode(String s) throws IOException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
