/*
 * Process-wide set of refresh flags that starts holding only STALE; every read and write
 * synchronizes on the single instance.
 */
package com.apptimize;

import java.util.EnumSet;

// Refresh state of the metadata fetch
final class FlagProvider {
    private static final FlagProvider INSTANCE = new FlagProvider();

    private final EnumSet<RefreshFlag> flags = EnumSet.of(RefreshFlag.STALE);

    static FlagProvider getInstance() {
        return INSTANCE;
    }

    synchronized EnumSet<RefreshFlag> getRefreshFlags() {
        // Returns a copy, so callers can iterate over or change it without holding the lock or
        // altering the shared set.
        return EnumSet.copyOf(flags);
    }

    synchronized void set(RefreshFlag flag, boolean on) {
        // Adding a flag already present, or removing one that is absent, leaves the set unchanged.
        if (on) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }
}
