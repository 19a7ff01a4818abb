package com.apptimize;

import java.util.Map;

// Forwards enrollment events to an analytics library
interface Plugin {
    /**
     * Whether the analytics library this plugin forwards to is present.
     */
    boolean isAvailable();

    String getName();

    void track(String eventName, Map<String, String> properties);

    void trackArray(String eventName, String[] eventArgs);
}
