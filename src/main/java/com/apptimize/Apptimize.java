package com.apptimize;

import android.os.Messenger;

import java.util.EnumSet;

public final class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();
    // Opaque guards, never set
    public static boolean y;
    public static boolean controlFlag;
    public static boolean flowGuard;
    public static boolean isLoggingSymbolTrace;
    public static boolean debugMode;

    // The running instance; setup assigns it
    static volatile Apptimize running;

    final ExperimentManager2 experimentManager;
    final ProcessEventSink processSink;

    Apptimize(ExperimentManager2 experimentManager, ProcessEventSink processSink) {
        this.experimentManager = experimentManager;
        this.processSink = processSink;
    }

    static Apptimize instance() {
        return running;
    }

    // The manager of the running instance, or null before setup
    static ExperimentManager2 manager() {
        Apptimize a = running;
        return a == null ? null : a.experimentManager;
    }

    Messenger getMessenger() {
        return processSink.getMessenger();
    }

    static void logMessage(String message) {
        Logger.info(TAG, message);
        EventLogger.logMessage(message);
    }

    // Remote debug logging was switched on for this install
    static void onLoggingEnabled() {
        Logger.setMinimumLevel(ApptimizeOptions.LogLevel.VERBOSE);
        EventLogger.enable();
    }

    public enum ApptimizeMetadataStateFlags { AVAILABLE, REFRESHING, UP_TO_DATE }

    public enum UnenrollmentReason { CUSTOMER_USER_ID_CHANGED, VARIANT_CHANGED, EXPERIMENT_STOPPED }

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> flags);
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }
}
