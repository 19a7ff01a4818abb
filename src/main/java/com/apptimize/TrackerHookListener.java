package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// A hooked view method ran: bring that view up to date.
class TrackerHookListener implements HookListener {
    final ActivityViewTracker tracker;

    TrackerHookListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onInvoke(Method method, Object thisObject, Object[] args, Object originalResult) {
        if (thisObject instanceof View) {
            tracker.scheduleViewUpdate(new ViewReference((View) thisObject), (View) thisObject);
        }
    }
}
