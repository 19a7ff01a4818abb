/*
 * Work to be run against one given activity.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityTask {
    void execute(Activity activity);
}
