package com.apptimize;

final class InstanceStats {
    /**
     * Process-wide, starts at 0.
     */
    static int instanceCount;
}
