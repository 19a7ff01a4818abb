/*
 * Forwards Plugin event tracking to a tracker class that is reached only through reflection. The
 * constructor looks up the class and two of its methods and records whether both were found. The
 * first track or trackArray call then finds a live tracker instance in a static map field, gets a
 * helper from it through the factory method, and resolves the helper's send method. These results
 * are cached in instance fields for later calls, and errorLogged keeps setup failures to a single
 * log message. Lookup and invocation failures are logged, not thrown.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NetworkMonitor implements Plugin {
    /**
     * Any non-zero value makes each new instance flip DebugFlags.enabled in its constructor.
     */
    public static int reentryGuard;
    private Class<?> targetClass;
    private Method trackMethod;
    private Method sendMethod;
    private Method factoryMethod;
    private Object tracker;
    private Object helper;
    /**
     * True only when both trackMethod and factoryMethod were found. Track calls return early while
     * it is false.
     */
    private boolean available;
    /**
     * Set after the first setup failure is logged, so later failures stay silent.
     */
    private boolean errorLogged;
    private static final String logTag = NetworkMonitor.class.getSimpleName();
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        // Fills a 15-slot table, decoding one string per pass with the position-based XOR key
        // below. The pass where state is 13 publishes STRINGS and stops.
        String[] decoded = new String[15];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        outer:
        while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 91;
                                break;
                            case 1:
                                key = 80;
                                break;
                            case 2:
                                key = 71;
                                break;
                            case 3:
                                key = 114;
                                break;
                            default:
                                key = 4;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    target[index] = value;
                    if (currentState == 13) {
                        STRINGS = decoded;
                        break outer;
                    }
                    target = decoded;
                    // The index runs one ahead of the state. So state -1 writes slot 0, state 0
                    // writes slot 1, and state 13 writes slot 14, the last.
                    index = currentState + 2;
                    encoded = "";
                    state = currentState + 1;
                    continue outer;
                }
                phase = 0;
            }
        }
    }

    public NetworkMonitor() {
        try
        {
            this.targetClass = Class.forName(STRINGS[2]);
            this.trackMethod = this.targetClass.getDeclaredMethod(STRINGS[6], String.class, Map.class);
            // A null parameter-type array selects the no-argument method.
            this.factoryMethod = this.targetClass.getDeclaredMethod(STRINGS[5], (Class<?>[]) null);
            Logger.infoTagged(logTag, STRINGS[4]);
        }
        catch (ClassNotFoundException e)
        {
            Logger.infoTagged(logTag, STRINGS[1]);
        }
        catch (NoSuchMethodException e)
        {
            Logger.errorTagged(logTag, STRINGS[3]);
        }
        finally {
            // Runs on every path, so a missing class or method still leaves available false
            // instead of unset.
            this.available = this.trackMethod != null && this.factoryMethod != null;
        }

        this.errorLogged = false;
        if (reentryGuard != 0) {
            DebugFlags.enabled = !DebugFlags.enabled;
        }
    }

    /**
     * Reads a static map-of-maps field and returns the first inner value in the maps' iteration
     * order. Returns null when every inner map is empty.
     */
    private Object findTrackerInstance() throws NoSuchFieldException, IllegalAccessException {
        List<Object> instances = new ArrayList<Object>();
        Field trackersField = this.targetClass.getDeclaredField(STRINGS[12]);
        // The field may not be public, so access is opened before get(null), which reads it as a
        // static field.
        if (!trackersField.isAccessible()) trackersField.setAccessible(true);
        Map<String, Map<String, Object>> trackers = (Map<String, Map<String, Object>>) trackersField.get(null);
        for (Map<String, Object> inner : trackers.values())
        {
            for (Object tracker : inner.values())
            {
                instances.add(tracker);
            }
        }
        return instances.isEmpty() ? null : instances.get(0);
    }

    /**
     * The lookup runs only while tracker is null, so once a tracker is cached, later calls skip to
     * the final check. A null search result leaves tracker null, and the next call searches again.
     */
    private boolean ensureTracker() {
        String initFailedWith = null;
        try
        {
            if (this.tracker == null)
            {
                this.tracker = this.findTrackerInstance();
                if (this.tracker != null)
                {
                    this.helper = this.factoryMethod.invoke(this.tracker);
                    this.resolveSendMethod(this.helper);
                }
                else
                {
                    initFailedWith = STRINGS[14];
                }
            }
        }
        catch (Exception e)
        {
            // Turns any reflection failure into its message, so it follows the same single-log
            // path as the no-instance case.
            initFailedWith = e.getLocalizedMessage();
        }

        if (!TextUtils.isEmpty(initFailedWith) && !this.errorLogged)
        {
            Logger.errorTagged(logTag, String.format(STRINGS[13], initFailedWith));
            this.errorLogged = true;
        }

        // For example, if the first call finds no instance, initFailedWith is set, the error is
        // logged once, and false is returned.
        return TextUtils.isEmpty(initFailedWith) && this.tracker != null;
    }

    private void resolveSendMethod(Object instance) throws NoSuchMethodException {
        if (instance == null) return;

        // Resolved on the helper's runtime class with a (String, Object) signature. Only
        // trackArray uses it.
        this.sendMethod = instance.getClass().getDeclaredMethod(STRINGS[0], String.class, Object.class);
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public String getName() {
        return STRINGS[11];
    }

    @Override
    public void track(String eventName, Map<String, String> properties) {
        // Checking availability first keeps ensureTracker from invoking a method that was never
        // found.
        if (!this.available) return;
        if (!this.ensureTracker()) return;

        try
        {
            this.trackMethod.invoke(this.tracker, eventName, properties);
        }
        catch (IllegalAccessException e)
        {
            Logger.errorTagged(logTag, STRINGS[10]);
        }
        catch (InvocationTargetException e)
        {
            // Exceptions thrown inside the tracker arrive wrapped here and are only logged.
            Logger.errorTagged(logTag, STRINGS[9]);
        }
    }

    @Override
    public void trackArray(String eventName, String[] eventArgs) {
        if (!this.available) return;
        if (!this.ensureTracker() || this.sendMethod == null) return;

        try
        {
            // The whole array is sent as one string, so {"a","b"} becomes "[a, b]".
            this.sendMethod.invoke(this.helper, eventName, Arrays.toString(eventArgs));
        }
        catch (IllegalAccessException e)
        {
            Logger.errorTagged(logTag, STRINGS[8]);
        }
        catch (InvocationTargetException e)
        {
            Logger.errorTagged(logTag, STRINGS[7]);
        }
    }
}
