package com.apptimize;

import android.os.Handler;
import android.os.Looper;

class UiHandler extends Handler {
    UiHandler() {
        super(Looper.getMainLooper());
    }
}
