/*
 * Performs native hook initialization by calling a reflected static method with address ranges,
 * callback and logger names, the target SDK version and unsafe offsets. The integer result goes
 * into NativeHookManager.nativeInitResult, and reflection failures go to the manager's error
 * reporter with a stack trace instead of propagating.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class NativeInitTask extends BaseTask {
    final NativeHookManager manager;
    final Method initNative;
    /**
     * The libArt and libArtCompiler groups each carry start, end and endX values, and
     * libCrashReport carries start and end; all are passed through unchanged.
     */
    final long libArtStart;
    final long libArtEnd;
    final long libArtEndX;
    final long libArtCompilerStart;
    final long libArtCompilerEnd;
    final long libArtCompilerEndX;
    final long libCrashReportStart;
    final long libCrashReportEnd;
    final String callbackClassName;
    final String callbackMethodName;
    final String nativeLoggerClassName;
    final String nativeLoggerMethodName;
    final int targetSdkVersion;
    final UnsafeOffsets unsafeOffsets;
    final boolean enableQALogs;

    NativeInitTask(
            NativeHookManager manager,
            Method initNative,
            long libArtStart,
            long libArtEnd,
            long libArtEndX,
            long libArtCompilerStart,
            long libArtCompilerEnd,
            long libArtCompilerEndX,
            long libCrashReportStart,
            long libCrashReportEnd,
            String callbackClassName,
            String callbackMethodName,
            String nativeLoggerClassName,
            String nativeLoggerMethodName,
            int targetSdkVersion,
            UnsafeOffsets unsafeOffsets,
            boolean enableQALogs) {
        this.manager = manager;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.libArtEnd = libArtEnd;
        this.libArtEndX = libArtEndX;
        this.libArtCompilerStart = libArtCompilerStart;
        this.libArtCompilerEnd = libArtCompilerEnd;
        this.libArtCompilerEndX = libArtCompilerEndX;
        this.libCrashReportStart = libCrashReportStart;
        this.libCrashReportEnd = libCrashReportEnd;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = unsafeOffsets;
        this.enableQALogs = enableQALogs;
    }

    @Override
    public void run() {
        try {
            // The null receiver means initNative must be static. Arguments must match its
            // parameter list in order; the long and int fields are boxed by invoke. The manager's
            // callbackObject and RolloutManager.isFullyEnabled() are read at run time, not at
            // construction, and the five offsets are unpacked in field, method, class, array and
            // access-flags order. If invoke throws, nativeInitResult keeps its previous value.
            NativeHookManager.nativeInitResult = (Integer) this.initNative.invoke(null,
                this.libArtStart,
                this.libArtEnd,
                this.libArtEndX,
                this.libArtCompilerStart,
                this.libArtCompilerEnd,
                this.libArtCompilerEndX,
                this.libCrashReportStart,
                this.libCrashReportEnd,
                this.callbackClassName,
                this.callbackMethodName,
                this.manager.callbackObject,
                this.nativeLoggerClassName,
                this.nativeLoggerMethodName,
                this.targetSdkVersion,
                this.unsafeOffsets.fieldOffset,
                this.unsafeOffsets.methodOffset,
                this.unsafeOffsets.classOffset,
                this.unsafeOffsets.arrayOffset,
                this.unsafeOffsets.accessFlagsOffset,
                this.enableQALogs,
                RolloutManager.isFullyEnabled());
        } catch (IllegalAccessException e) {
            // IllegalAccessException means the reflected method could not be accessed; it is
            // reported with message index 1.
            this.manager.services.getErrorReporter().report(NativeHookManager.TAG, nativeErrorMessages[1],
                    ApptimizeUtils.stackTraceToString(e));
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown inside the native method itself;
            // it is reported with message index 0.
            this.manager.services.getErrorReporter().report(NativeHookManager.TAG, nativeErrorMessages[0],
                    ApptimizeUtils.stackTraceToString(e));
        }
    }

    /**
     * The messages are indexed by failure kind: 0 for an invocation-target failure and 1 for an
     * access failure.
     */
    private static final String[] nativeErrorMessages = new String[] {"", ""};
}
