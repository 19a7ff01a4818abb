package com.apptimize;

/** A method the hook engine hooks as a self-test; the volatile write keeps it from being inlined. */
final class HookProbe {
    private static volatile String last;

    private HookProbe() {
    }

    static void probe(String s) {
        // Keep this write: without it the method has no effect and may be optimized away.
        last = s;
    }
}
