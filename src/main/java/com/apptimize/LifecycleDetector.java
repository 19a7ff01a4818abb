/*
 * Registers itself with the Application when it is built and passes each activity callback on to
 * its listeners under a different name. Created goes to onActivityPrepared, save-instance-state
 * goes to onActivitySaved, and stopped goes to onActivityDestroyed. The platform's own destroyed
 * callback is ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleDetector implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write, so addListener may run during a callback; each loop sees the list as it was
     * when the loop began.
     */
    private final List<ActivityLifecycleCallbacks> listeners = new CopyOnWriteArrayList<ActivityLifecycleCallbacks>();

    public LifecycleDetector(Application application) {
        // Callbacks that arrive before the first addListener call find an empty list and reach no
        // one.
        application.registerActivityLifecycleCallbacks(this);
    }

    void addListener(ActivityLifecycleCallbacks listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        // The saved-state Bundle is not passed on.
        for (ActivityLifecycleCallbacks l : listeners) l.onActivityPrepared(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleCallbacks l : listeners) l.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleCallbacks l : listeners) l.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleCallbacks l : listeners) l.onActivityPaused(activity);
    }

    // a stopped activity has left the screen: the listeners drop it here
    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleCallbacks l : listeners) l.onActivityDestroyed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        // The Bundle is dropped here as well; listeners get only the activity.
        for (ActivityLifecycleCallbacks l : listeners) l.onActivitySaved(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
