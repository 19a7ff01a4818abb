package com.apptimize;

import java.util.concurrent.Semaphore;

// Mirrors a state-changing call (method name, arguments, resulting checksum) to the other processes.
interface Proxy {
    // args[0] is the checksum after the call, the rest are the call's arguments
    void send(String method, Object[] args);

    /**
     * Sends a call already split into its checksum and its arguments.
     */
    void call(String method, long checksum, Object... args);

    void sendElapsed(long checksum);

    void dispatch(long checksum);

    // replays the call here and returns the resulting checksum
    long computeValue(String method, Object[] args);

    Semaphore getLock();
}
