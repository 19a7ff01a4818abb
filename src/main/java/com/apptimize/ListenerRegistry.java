/*
 * Contract for adding foreground-state listeners and asking whether the registry has stopped.
 */
package com.apptimize;

public interface ListenerRegistry {
    void addListener(ForegroundStateListener listener);

    boolean isStopped();
}
