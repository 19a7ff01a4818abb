/*
 * Clears the DebugChecks flags when the class loads; activate runs checkGc, then sets verified.
 */
package com.apptimize;

class FlagBootstrap
{
    static
    {
        DebugChecks.hooksInstalled = false;
        DebugChecks.verified = false;
    }

    private FlagBootstrap() {
    }

    private static void activate(String s) {
        DebugChecks.checkGc();
        DebugChecks.verified = true;
    }
}
