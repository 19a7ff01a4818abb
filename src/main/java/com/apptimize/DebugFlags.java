/*
 * Two process-wide debug switches, kept as plain static fields without synchronization.
 */
package com.apptimize;

final class DebugFlags {
    static boolean toggled;
    static boolean enabled;
}
