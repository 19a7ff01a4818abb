/*
 * When the app returns to the foreground, shows the device's pairing code in a long toast. If
 * refreshCode returns null, the code from generateCode is shown instead. Nothing happens until
 * register has added this object to the registry.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

// Shows the device's pairing code when the app comes to the foreground
class PairingNotifier implements ForegroundStateListener {
    private final Context context;

    PairingNotifier(Context context) {
        this.context = context;
    }

    void register(ListenerRegistry registry) {
        registry.addListener(this);
    }

    @Override
    public void onBackgrounded() {
    }

    @Override
    public void onForegrounded(Activity activity) {
        String code = DevicePairing.refreshCode(context);
        if (code == null) {
            code = DevicePairing.generateCode(context);
        }
        Toast.makeText(activity, "Pairing code: " + code, Toast.LENGTH_LONG).show();
    }
}
