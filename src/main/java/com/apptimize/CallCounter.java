/*
 * Each thread gets its own one-element counter array. Calls to enter and exit must therefore be
 * paired on the same thread for count to return to zero.
 */
package com.apptimize;

/** Per-thread nesting depth of hooked dispatch. */
final class CallCounter {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    void enter() {
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }

    int count() {
        return depth.get()[0];
    }
}
