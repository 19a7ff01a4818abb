package com.apptimize;

import android.os.StrictMode;

final class StrictModePolicies {
    private StrictModePolicies() {
    }

    static StrictMode.ThreadPolicy permissive() {
        return StrictMode.ThreadPolicy.LAX;
    }
}
