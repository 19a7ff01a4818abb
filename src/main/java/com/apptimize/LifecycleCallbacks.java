/*
 * Forwards app foreground and background changes to an ExperimentManager2: going to background
 * pauses event tracking, flushes queued requests and lowers the active count, while foregrounding
 * or resuming an activity resumes tracking and raises it. Each callback does nothing once the
 * manager's shutdown flag is set.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleCallbacks implements ForegroundStateListener {

    final ExperimentManager2 experimentManager;

    LifecycleCallbacks(ExperimentManager2 experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onBackgrounded() {
        if (experimentManager.shutdown.get()) {
            return;
        }
        experimentManager.eventTracker.pause();
        experimentManager.requestSender.flush();
        experimentManager.adjustActiveCount(-1);
    }

    @Override
    public void onForegrounded(Activity activity) {
        if (experimentManager.shutdown.get()) {
            return;
        }
        experimentManager.eventTracker.resume();
        // An update is scheduled unless sendImmediately is set, in which case only an explicitly
        // enabled activity triggers one.
        if (!experimentManager.sendImmediately || ApptimizeStatus.isExplicitlyEnabled(activity)) {
            experimentManager.scheduleUpdate();
        }
        experimentManager.adjustActiveCount(1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (experimentManager.shutdown.get()) {
            return;
        }
        experimentManager.eventTracker.resume();
        experimentManager.adjustActiveCount(1);
    }
}
