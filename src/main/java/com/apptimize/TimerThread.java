package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Foreground watchdog: every period checks that the SDK worker still runs, else reports the threads.
class TimerThread extends Thread {
    final long periodMs;
    private volatile boolean cancelled;

    TimerThread(long periodMs) {
        this.periodMs = periodMs;
        setDaemon(true);
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        while (!cancelled) {
            try {
                Thread.sleep(periodMs);
            } catch (InterruptedException e) {
                return;
            }
            Telemetry telemetry = ActivityLifecycleTimer.telemetry;
            if (!cancelled && !telemetry.getWorker().isRunning()) {
                telemetry.getReporter().reportError(ActivityLifecycleTimer.tag, getName(), dumpThreads());
            }
        }
    }

    private static String dumpThreads() {
        List<Thread> threads = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
        Collections.sort(threads, new ThreadNameComparator());
        StringBuilder out = new StringBuilder();
        for (Thread thread : threads) {
            if (!ActivityLifecycleTimer.excludedNames.contains(thread.getName())) {
                out.append(thread.getName()).append(' ').append(thread.getState()).append('\n');
            }
        }
        return out.toString();
    }
}
