/*
 * Runs on the given looper and routes each incoming message by its what code to the bridge. Code 1
 * verifies a checksum, 2 handles a mismatch, 3 may stop the listener, and 5 flags a shutdown
 * request.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class IncomingMessageHandler extends Handler {
    final ServiceBridge bridge;

    IncomingMessageHandler(ServiceBridge bridge, Looper looper) {
        super(looper);
        this.bridge = bridge;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any RuntimeException is logged rather than thrown, so one bad message does not end the
        // looper thread.
        try {
            switch (msg.what) {
                case 1:
                    bridge.verifyChecksum(msg);
                    break;
                case 2:
                    bridge.handleMismatch(msg);
                    break;
                case 3:
                    // arg1 == 1: this process was granted the active role
                    if (msg.arg1 == 1 && bridge.listener != null) {
                        bridge.listener.onStop();
                    }
                    break;
                case 4:
                    // registration acknowledged
                    break;
                case 5:
                    // Only records the request; acting on it is left to code that reads the flag.
                    bridge.shutdownRequested = true;
                    break;
                default:
                    // Unknown codes fall through to Handler's own handling.
                    super.handleMessage(msg);
            }
        } catch (RuntimeException e) {
            Logger.errorTaggedWithThrowable(ServiceBridge.TAG, "Failed to handle message " + msg.what, e);
        }
    }
}
