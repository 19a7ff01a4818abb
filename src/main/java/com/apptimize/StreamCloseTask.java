/*
 * Closes the request's socket if one is open, then clears the field; on failure it logs the
 * exception remotely and reports it to the listener.
 */
package com.apptimize;

import java.io.IOException;

class StreamCloseTask extends BaseTask {
    final DefaultHttpRequest request;

    StreamCloseTask(DefaultHttpRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // With no socket there is nothing to close, and the listener hears nothing.
        if (this.request.socket == null) {
            return;
        }

        try {
            this.request.socket.close();
            // Cleared only after close succeeds; if close throws, the field keeps the socket.
            this.request.socket = null;
        } catch (IOException e) {
            // I/O failures log message index 1 and runtime failures log index 0, each before the
            // listener is told.
            Logger.debugRemoteWithThrowable(DefaultHttpRequest.TAG, closeErrorMessages[1], e);
            this.request.listener.onError(e);
        } catch (RuntimeException e) {
            Logger.debugRemoteWithThrowable(DefaultHttpRequest.TAG, closeErrorMessages[0], e);
            this.request.listener.onError(e);
        }
    }

    private static final String[] closeErrorMessages = new String[] {"", ""};
}
