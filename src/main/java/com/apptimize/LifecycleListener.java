/*
 * Lifecycle hooks with empty default bodies. The checksum, snapshot id and expiry time each
 * default to 0, so an implementor that overrides none of them reports zero for all three.
 */
package com.apptimize;

// Lifecycle and state-checksum hooks; each implementor overrides what it needs.
interface LifecycleListener extends ClientListener {
    default void onStart() {
    }

    default void onPause() {
    }

    default void onResume() {
    }

    /**
     * This overrides ClientListener.onStop with an empty body, so implementors need not supply
     * one.
     */
    @Override
    default void onStop() {
    }

    default void startSync() {
    }

    default void onSettingsSaved() {
    }

    default long checksum() {
        return 0;
    }

    default long getSnapshotId() {
        return 0;
    }

    default long getExpiryTime() {
        return 0;
    }
}
