package com.apptimize;

// Stand-in: the native method-hook engine (ART internals, a native library) is not rebuilt; no library
// is loaded, so NativeInitTask is never started and hooks only keep their enabled flag.
final class NativeHookManager {
    static final String TAG = NativeHookManager.class.getSimpleName();
    static Integer nativeInitResult;
    final Object callbackObject;
    /**
     * services and getErrorReporter both give this same object.
     */
    final NativeHookManager services = this;
    private final Telemetry telemetry;
    /**
     * volatile, so a flag set by updateEnabled on one thread is read on another.
     */
    private volatile boolean enabled;

    NativeHookManager(Object callbackObject, Telemetry telemetry) {
        this.callbackObject = callbackObject;
        this.telemetry = telemetry;
    }

    NativeHookManager getErrorReporter() {
        return this;
    }

    void report(String tag, String message, String details) {
        // Errors go to the telemetry reporter, which must be present.
        telemetry.getReporter().reportError(tag, message, details);
    }

    boolean isEnabled() {
        return enabled;
    }

    static void updateEnabled(NativeHookManager manager, boolean enabled) {
        manager.enabled = enabled;
    }
}
