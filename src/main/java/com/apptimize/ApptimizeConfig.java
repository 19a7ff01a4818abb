/*
 * Holds the options, user identity, app version and main-process flag, all fixed at construction.
 * Other subsystems reach logging, event tracking, thread checks and task running through it.
 */
package com.apptimize;

import java.util.concurrent.Executor;

// Hands every subsystem its options, identity, reporters and executors.
// The reporting, environment, settings and scheduling channels are this object itself.
public class ApptimizeConfig {
    static final String TAG = ApptimizeConfig.class.getSimpleName();

    private final ApptimizeOptions options;
    private final UserIdentity userIdentity;
    private final String appVersion;
    private final boolean mainProcess;

    ApptimizeConfig(ApptimizeOptions options, UserIdentity userIdentity, String appVersion, boolean mainProcess) {
        this.options = options;
        this.userIdentity = userIdentity;
        this.appVersion = appVersion;
        this.mainProcess = mainProcess;
    }

    ApptimizeOptions getOptions() {
        return options;
    }

    UserIdentity getUserIdentity() {
        return userIdentity;
    }

    ApptimizeConfig getSettings() {
        return this;
    }

    ApptimizeConfig getTelemetry() {
        return this;
    }

    ApptimizeConfig getErrorReporter() {
        return this;
    }

    ApptimizeConfig getEventDispatcher() {
        return this;
    }

    ApptimizeConfig getEnvironment() {
        return this;
    }

    ApptimizeConfig getMessageBus() {
        return this;
    }

    ApptimizeConfig getStorageSettings() {
        return this;
    }

    ApptimizeConfig getSchedulerFactory() {
        return this;
    }

    // This process owns the shared state and persists it
    boolean isEnabled() {
        return mainProcess;
    }

    /**
     * Returns the same flag as isEnabled.
     */
    boolean isPersistenceEnabled() {
        return mainProcess;
    }

    /**
     * Does nothing beyond the thread check in ensureReady.
     */
    void refresh() {
        ensureReady();
    }

    void ensureReady() {
        // It only warns; the call still goes ahead on the main thread.
        if (ApptimizeStatus.isOnMainThread()) {
            Logger.warning(TAG, "Blocking SDK call on the main thread");
        }
    }

    String getAppVersion() {
        return appVersion;
    }

    String getSdkVersion() {
        return ApptimizeStatus.getSdkVersion();
    }

    void execute(Executor executor, Runnable task) {
        // Each task runs on the given executor inside TaskRunner.runSafely under this class's tag.
        executor.execute(() -> TaskRunner.runSafely(TAG, task));
    }

    ThrottledScheduler createThrottled(Runnable task) {
        return new ThrottledScheduler(task);
    }

    void report(Events event, Throwable error) {
        // Only logs, using the event's name as the message.
        Logger.errorWithThrowable(TAG, event.name(), error);
    }

    void track(Enum<?> event, Object payload) {
        // The payload goes through string concatenation, so a null payload prints as null.
        Logger.info(TAG, event.name() + ": " + payload);
        EventLogger.logEvent(event.name(), payload);
    }

    void dispatch(Enum<?> event, Object payload) {
        // dispatch does exactly what track does.
        track(event, payload);
    }
}
