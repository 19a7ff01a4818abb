/*
 * Process-wide switches kept as static fields. The booleans start false and the rollout override
 * starts as UNSET until code assigns them.
 */
package com.apptimize;

final class FeatureFlags {
    static boolean FULL_LOGGING;
    static boolean hookingDisabled;
    static boolean logReplayEnabled;
    static boolean levelInvocationEnabled;
    static boolean useStatusDir;
    static boolean eventLoggingEnabled;
    static boolean enabled;
    static RolloutLevel rolloutLevelOverride = RolloutLevel.UNSET;

    private FeatureFlags() {
    }
}
