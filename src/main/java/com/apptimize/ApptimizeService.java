/*
 * Bound service that hands clients the binder of the Messenger its loader produces, or returns
 * null when there is none.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = new MessengerLoader(this).load();
        return messenger == null ? null : messenger.getBinder();
    }
}
