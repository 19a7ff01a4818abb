package com.apptimize;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The SDK runtime context: clock, worker, error reporter, event log and session.
class Telemetry {
    static final String TAG = Telemetry.class.getSimpleName();

    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final long startTime = System.currentTimeMillis();

    Telemetry getClock() {
        return this;
    }

    Telemetry getWorker() {
        return this;
    }

    Telemetry getReporter() {
        return this;
    }

    Telemetry getEventLog() {
        return this;
    }

    Telemetry getSessionState() {
        return this;
    }

    long getStartTime() {
        return startTime;
    }

    long getTime() {
        return System.currentTimeMillis();
    }

    long getUptime() {
        return SystemClock.elapsedRealtime();
    }

    void checkThread() {
        if (Looper.getMainLooper().isCurrentThread()) {
            Logger.warning(TAG, "Worker call on the main thread");
        }
    }

    boolean isRunning() {
        return !worker.isShutdown();
    }

    void reportError(String module, String event, String details) {
        Logger.errorRemote(TAG, module + ": " + event + ": " + details);
    }

    void report(EventType type, ErrorCodeMap codes) {
        Logger.errorRemote(TAG, type + ": " + codes);
    }

    void logEvent(EventType type) {
        EventLogger.logEvent(type.name(), null);
    }

    void logEventWithParams(EventType type, Map<String, String> params) {
        EventLogger.logEvent(type.name(), params);
    }

    int getSessionId() {
        return Process.myPid();
    }
}
