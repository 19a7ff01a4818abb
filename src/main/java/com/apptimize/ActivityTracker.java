/*
 * Follows activity lifecycle calls, which arrive through the listener it adds to the detector, to
 * decide whether the app is in the foreground, and tells ForegroundStateListeners about the
 * change. started and stopped are read and written under this object's lock, while the listeners
 * are called after the lock is released. Because the listener list is copy-on-write, a listener
 * added during a notification does not disturb that notification.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ListenerRegistry {
    /**
     * The keys are weak, so finished activities can be collected without being removed, and the
     * methods here touch the set only under the lock.
     */
    final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final List<ForegroundStateListener> listeners = new CopyOnWriteArrayList<ForegroundStateListener>();
    /**
     * Starts true, so the app counts as backgrounded until an activity is prepared or shown.
     */
    private boolean stopped = true;
    private boolean started;

    public ActivityTracker(LifecycleDetector detector) {
        detector.addListener(new ActivityLifecycleListener(this));
    }

    @Override
    public void addListener(ForegroundStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized boolean isStopped() {
        return stopped;
    }

    synchronized void registerActivity(Activity activity) {
        activities.add(activity);
    }

    synchronized boolean isIdle() {
        return activities.isEmpty();
    }

    // first activity of the process: foreground, the start itself fetches the update
    void handleActivityPrepared(Activity activity) {
        synchronized (this) {
            // Only the first call gets past this check, and handleActivityShown also sets started,
            // which then closes this path.
            if (started) {
                return;
            }
            started = true;
            stopped = false;
        }
        for (ForegroundStateListener l : listeners) l.onActivityResumed(activity);
    }

    void handleActivityShown(Activity activity) {
        synchronized (this) {
            started = true;
            // The app is already in the foreground, so onForegrounded is not sent a second time.
            if (!stopped) {
                return;
            }
            stopped = false;
        }
        for (ForegroundStateListener l : listeners) l.onForegrounded(activity);
    }

    void updateState(boolean foreground) {
        synchronized (this) {
            // Returns when nothing changes. For example, foreground=false while stopped is already
            // true returns here, and foreground=true while stopped is true goes on and clears
            // stopped.
            if (stopped != foreground) {
                return;
            }
            stopped = !foreground;
        }
        // Only going to the background notifies; coming to the foreground here only clears
        // stopped.
        if (!foreground) {
            for (ForegroundStateListener l : listeners) l.onBackgrounded();
        }
    }
}
