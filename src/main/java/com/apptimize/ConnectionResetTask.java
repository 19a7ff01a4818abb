package com.apptimize;

class ConnectionResetTask extends BaseTask {
    final ConnectionCallback owner;

    ConnectionResetTask(ConnectionCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this.owner.outer) {
            this.owner.outer.serviceMessenger = null;
            this.owner.outer.resetConnection();
        }
    }
}
