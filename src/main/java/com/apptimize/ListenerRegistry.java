package com.apptimize;

public interface ListenerRegistry {
    void addListener(ActivityLifecycleListener2 listener2);

    boolean isStopped();
}
