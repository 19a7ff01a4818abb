/*
 * Connects a ServiceBridge to the bound Android service. On connect it wraps the service binder in
 * a Messenger and registers the bridge as a client. On disconnect it runs a reset task and then
 * tells the bridge.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ConnectionCallback implements ServiceConnection {
    final ServiceBridge bridge;

    ConnectionCallback(ServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The Messenger is stored before registerClient runs, so the bridge already holds it when
        // registration starts.
        bridge.serviceMessenger = new Messenger(service);
        bridge.registerClient();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        new ConnectionResetTask(this).run();
        bridge.onDisconnect();
    }
}
