package com.apptimize;

// Optional debug trace; off while sink is null
final class DebugLog {
    static volatile Apptimize.LogMonitor sink;

    static void log(String message) {
        // The volatile is read once, so a concurrent clear cannot null it during the call.
        Apptimize.LogMonitor monitor = sink;
        if (monitor != null) {
            monitor.log(ApptimizeOptions.LogLevel.DEBUG, DebugLog.class.getSimpleName(), message, null);
        }
    }
}
