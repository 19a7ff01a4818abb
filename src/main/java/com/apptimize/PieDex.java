// Stand-in: the embedded hook-engine dex payloads (binary blobs, not in this code); empty means none for this ABI.
package com.apptimize;

/**
 * Static holder with one dex payload accessor per ABI. It is not instantiable.
 */
final class PieDex {
    private PieDex() {
    }

    static String arm64Dex() {
        return "";
    }

    static String armDex() {
        return "";
    }

    static String x86_64Dex() {
        return "";
    }

    static String x86Dex() {
        return "";
    }
}
