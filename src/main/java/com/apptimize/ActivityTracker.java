package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ListenerRegistry {
    final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final List<ActivityLifecycleListener2> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener2>();
    private boolean stopped = true;
    private boolean started;

    public ActivityTracker(LifecycleDetector detector) {
        detector.addListener(new ActivityLifecycleListener(this));
    }

    @Override
    public void addListener(ActivityLifecycleListener2 listener) {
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
    static void handleActivityPrepared(ActivityTracker tracker, Activity activity) {
        synchronized (tracker) {
            if (tracker.started) {
                return;
            }
            tracker.started = true;
            tracker.stopped = false;
        }
        for (ActivityLifecycleListener2 l : tracker.listeners) l.onActivityResumed(activity);
    }

    static void handleActivityShown(ActivityTracker tracker, Activity activity) {
        synchronized (tracker) {
            tracker.started = true;
            if (!tracker.stopped) {
                return;
            }
            tracker.stopped = false;
        }
        for (ActivityLifecycleListener2 l : tracker.listeners) l.onForegrounded(activity);
    }

    static void updateState(ActivityTracker tracker, boolean foreground) {
        synchronized (tracker) {
            if (tracker.stopped != foreground) {
                return;
            }
            tracker.stopped = !foreground;
        }
        if (!foreground) {
            for (ActivityLifecycleListener2 l : tracker.listeners) l.onBackgrounded();
        }
    }
}
