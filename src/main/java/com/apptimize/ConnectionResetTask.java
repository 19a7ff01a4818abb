package com.apptimize;

class ConnectionResetTask extends BaseTask {
    final ConnectionCallback owner;

    ConnectionResetTask(ConnectionCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.owner.outer.connection = null;
            this.owner.outer.reconnect();
        }
    }
}
