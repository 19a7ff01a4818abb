package com.apptimize;

import android.app.Activity;

class ForegroundListener implements ActivityLifecycleListener2 {

    @Override
    public void onEnterForeground() {
        owner.setActive(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.setActive(false);
    }

    final EventReporter owner;

    private ForegroundListener(EventReporter owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        onActivityPaused(activity);
    }
}
