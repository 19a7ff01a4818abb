/*
 * Holds a numeric status code and a reason phrase and parses both from one line of text. parse
 * accepts one of two prefixes from a decoded string table, which put the code at offset 9 or 4. It
 * then takes exactly three characters as the code and an optional space-separated reason. Each
 * rejection becomes a ProtocolException that is thrown out unchecked, and toString rebuilds the
 * code followed by any non-null reason.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {
    /**
     * Indices 0 to 4 are message prefixes for ProtocolException, and indices 5 and 6 are the two
     * accepted line prefixes.
     */
    private static final String[] decodedStrings = getDecodedStrings();

    public final String reasonPhrase;
    public final int statusCode;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public static StatusLine parse(String statusLine) {
        try {
            boolean debugEnabled = ValueLoader.debugEnabled;
            if (statusLine == null) {
                // Null input yields null rather than an exception.
                return null;
            }
            int codeStart = 0;
            boolean prefixAccepted = false;
            if (statusLine.startsWith(decodedStrings[6])) {
                // After this prefix there must be a space at index 8, so the code begins at index
                // 9.
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException(decodedStrings[2] + statusLine);
                }
                codeStart = 9;
                prefixAccepted = !debugEnabled;
            }
            if (!prefixAccepted) {
                if (!statusLine.startsWith(decodedStrings[5]) || debugEnabled) {
                    throw new ProtocolException(decodedStrings[1] + statusLine);
                }
                // The other prefix places the code at index 4.
                codeStart = 4;
            }
            // The line must hold three characters for the code, so with codeStart 9 any line
            // shorter than 12 is rejected.
            if (statusLine.length() < codeStart + 3) {
                throw new ProtocolException(decodedStrings[4] + statusLine);
            }
            int code;
            String reason;
            try {
                // Exactly three characters are parsed; with codeStart 9, characters 9 to 11 such
                // as "404" give 404.
                code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
                // The reason defaults to empty when nothing follows the code.
                reason = "";
            } catch (NumberFormatException e) {
                throw new ProtocolException(decodedStrings[0] + statusLine);
            }
            // Any text after the code must begin with a space, and the reason is everything after
            // it, so a line ending in "404 " gives an empty reason.
            if (statusLine.length() > codeStart + 3) {
                if (statusLine.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(decodedStrings[3] + statusLine);
                }
                reason = statusLine.substring(codeStart + 4);
            }
            return new StatusLine(code, reason);
        } catch (Throwable thrown) {
            // Rethrows the original ProtocolException, or any other throwable, unchanged without
            // declaring it.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.statusCode);
        // A null reason can only come through the constructor, because parse always sets one, and
        // it prints the code alone.
        if (this.reasonPhrase != null) {
            result.append(' ').append(this.reasonPhrase);
        }
        return result.toString();
    }

    // Lets checked exceptions escape without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String[] getDecodedStrings() {
        String[] encodedStrings = {"", "", "", "", "", "", ""};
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
            // index % 5 selects the key, so indices 3 and 8 are both XORed with 28.
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 37;
                    break;
            }
            charArray[index] = (char) (charArray[index] ^ key);
            index++;
        }
        return new String(charArray).intern();
    }
}
