/*
 * Process-wide static flags; all start at zero or false.
 */
package com.apptimize;

final class RuntimeFlags {
    static int singlePass;
    static int mode;
    static int level;
    static boolean toggled;

    private RuntimeFlags() {
    }
}
