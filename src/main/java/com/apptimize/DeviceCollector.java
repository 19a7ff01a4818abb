/*
 * A Plugin named "device" that reports itself available only while EventLogger.enabled is set. Map
 * events are passed on unchanged; array arguments are passed as a fixed-size list view of the
 * array.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.Map;

// Forwards enrollment events to the on-device event log
public class DeviceCollector implements Plugin {
    @Override
    public boolean isAvailable() {
        return EventLogger.enabled;
    }

    @Override
    public String getName() {
        return "device";
    }

    @Override
    public void track(String eventName, Map<String, String> properties) {
        EventLogger.logEvent(eventName, properties);
    }

    @Override
    public void trackArray(String eventName, String[] eventArgs) {
        EventLogger.logEvent(eventName, Arrays.asList(eventArgs));
    }
}
