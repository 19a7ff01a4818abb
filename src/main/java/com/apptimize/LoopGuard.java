/*
 * A holder that cannot be instantiated, for one package-wide static int, level, which starts at 0.
 */
package com.apptimize;

final class LoopGuard {
    static int level;

    private LoopGuard() {
    }
}
