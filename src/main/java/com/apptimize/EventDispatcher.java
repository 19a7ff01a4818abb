/*
 * Runs tasks on the main thread through a Handler bound to the main looper, and holds scheduled
 * tasks in a queue until an activity is current. schedule and attach both post an
 * ActivityScheduleTask for the current activity. runForActivity drains the queue only for the
 * activity that is still current, so tasks queued while an activity was detached or replaced wait
 * for the next one.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Main-thread runner tied to the activity that is current.
public class EventDispatcher {
    static final String TAG = EventDispatcher.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BaseTask> waiting = new ArrayList<BaseTask>();
    /**
     * Weak so the dispatcher never keeps a finished activity alive; getActivity returns null once
     * it is collected.
     */
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    /**
     * Returns without running anything when the given activity is no longer current, e.g. after
     * detach or a newer attach. Otherwise it copies and clears the queue under the lock but runs
     * the tasks outside it, so a task may call schedule or attach, and tasks added meanwhile wait
     * for the next drain.
     */
    void runForActivity(Activity activity) {
        List<BaseTask> tasks;
        synchronized (this) {
            if (getActivity() != activity) {
                return;
            }
            tasks = new ArrayList<BaseTask>(waiting);
            waiting.clear();
        }
        for (BaseTask task : tasks) {
            task.run();
        }
    }

    synchronized Activity getActivity() {
        return current.get();
    }

    void attach(Activity activity) {
        synchronized (this) {
            current = new WeakReference<Activity>(activity);
        }
        post(new ActivityScheduleTask(this, activity));
    }

    /**
     * Clears only when the detaching activity is still the current one, so a late detach of an
     * older activity does not undo a newer attach.
     */
    synchronized void detach(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    void post(BaseTask task) {
        handler.post(task);
    }

    /**
     * Runs inline when already on the main thread, otherwise posts, so a main-thread caller sees
     * the task's effect before execute returns.
     */
    void execute(BaseTask task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }

    // runs the task on the main thread once an activity is current
    void schedule(BaseTask task) {
        Activity activity;
        synchronized (this) {
            waiting.add(task);
            activity = current.get();
        }
        if (activity != null) {
            post(new ActivityScheduleTask(this, activity));
        }
    }

    /**
     * Removes every pending Handler callback, including posted drain tasks, then empties the
     * queue.
     */
    void reset() {
        handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            waiting.clear();
        }
    }

    void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.warning(TAG, Thread.currentThread().getName());
        }
    }

    void checkActivity(Activity activity) {
        if (getActivity() != activity) {
            Logger.warning(TAG, String.valueOf(activity));
        }
    }
}
