/*
 * EventSink2 whose only active methods are logError, setListener and stop. logError sends a report
 * built by the tracker for the given module and ignores the event, time and arguments. stop
 * notifies whichever listener setListener stored last. The other methods do nothing, and
 * getVersion reports 0.
 */
package com.apptimize;

class DefaultEventSink extends EventSink2 {
    private ClientListener current;
    private ConnectionManager tracker;

    public DefaultEventSink(final ConnectionManager tracker) {
        super();
        this.current = null;
        this.tracker = tracker;
    }

    @Override
    public void close() {
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void logError(final String module, final String event, final long timeStamp, final Object[] args) {
        this.tracker.reporterFor(module).build().send();
    }

    @Override
    public void logEvent(final String module, final String event, final long timeStamp, final Object[] args) {
    }

    @Override
    public void setListener(final ClientListener current) {
        this.current = current;
    }

    @Override
    public void reset() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Calling stop before any listener is set, or after setListener(null), does nothing.
        if (this.current != null) {
            this.current.onStop();
        }
    }
}
