/*
 * Abstract event-sink contract: error and event logging by module, event name, timestamp and
 * arguments, a listener hook, start, stop, reset and close, and a version.
 */
package com.apptimize;

abstract class EventSink2 {
    abstract void logError(String module, String event, long timeStamp, Object[] args);

    abstract void logEvent(String module, String event, long timeStamp, Object[] args);

    abstract void setListener(ClientListener clientListener);

    abstract void stop();

    abstract void start();

    abstract void reset();

    abstract void close();

    abstract int getVersion();
}
