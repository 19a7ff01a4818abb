/*
 * Callbacks for the lifecycle steps of an activity, each one handed the activity that the step
 * concerns.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityLifecycleCallbacks {
    void onActivityShown(Activity activity);

    void onActivityPrepared(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivitySaved(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityDestroyed(Activity activity);
}
