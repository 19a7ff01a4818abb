package com.apptimize;

import org.json.JSONObject;

// Hands each message of the server to the reporter.
class TransportListener {
    final EventReporter owner;

    TransportListener(EventReporter owner) {
        this.owner = owner;
    }

    void onMessage(JSONObject message) {
        try {
            owner.send(message, owner.config);
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(EventReporter.logTag, "Server message failed: " + message, e);
        }
    }
}
