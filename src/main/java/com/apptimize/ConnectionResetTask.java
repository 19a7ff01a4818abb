/*
 * Clears the bridge's service messenger and resets its connection while holding the bridge's
 * monitor, so code synchronized on the same bridge cannot observe the step between them.
 */
package com.apptimize;

class ConnectionResetTask extends BaseTask {
    final ConnectionCallback owner;

    ConnectionResetTask(ConnectionCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this.owner.bridge) {
            this.owner.bridge.serviceMessenger = null;
            this.owner.bridge.resetConnection();
        }
    }
}
