package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ConnectionCallback implements ServiceConnection {
    final ServiceBridge outer;

    ConnectionCallback(ServiceBridge outer) {
        this.outer = outer;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        outer.serviceMessenger = new Messenger(service);
        outer.registerClient();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        new ConnectionResetTask(this).run();
        outer.onDisconnect();
    }
}
