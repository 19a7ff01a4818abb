/*
 * Keeps a single TimerThread running while the app is in the foreground. The constructor stores
 * the Telemetry in a static field, registers the instance with the ListenerRegistry and starts the
 * timer unless the registry reports it is stopped. onForegrounded starts the timer and
 * onBackgrounded stops it. An AtomicReference holds the current thread, so repeated starts
 * register at most one timer and each stop cancels only the thread that was registered. The static
 * initializer builds the log texts once, before any instance exists.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

class ActivityLifecycleTimer implements ForegroundStateListener {

    /**
     * Holds the registered timer or null. compareAndSet from null in startTimer and
     * getAndSet(null) in stopTimer decide which thread is current without a lock.
     */
    private AtomicReference<TimerThread> timerRef = new AtomicReference<TimerThread>(null);

    /**
     * Shared by all instances, and each construction overwrites it with the latest Telemetry.
     */
    static Telemetry telemetry;

    static final String tag;

    static final Set<String> excludedNames;

    public ActivityLifecycleTimer(Telemetry telemetry, ListenerRegistry listenerRegistry)
    {
        Logger.debugRemote(tag, logMessages[0]);

        ActivityLifecycleTimer.telemetry = telemetry;

        // With no registry the timer is started at once. The constructor then returns unless
        // Apptimize.lifecycleGuard is set.
        if(listenerRegistry == null)
        {
            startTimer();

            if(!Apptimize.lifecycleGuard)
            {
                return;
            }
        }

        listenerRegistry.addListener(this);

        // When the registry reports it is stopped, the timer stays off until onForegrounded starts
        // it.
        if(listenerRegistry.isStopped())
        {
            return;
        }

        startTimer();
    }

    @Override
    public void onBackgrounded()
    {
        stopTimer();
    }

    @Override
    public void onForegrounded(Activity activity)
    {
        startTimer();
    }

    private void startTimer()
    {
        // A new thread is built on every call, but it is started only if it wins the
        // compareAndSet. When a timer is already registered, the new one is dropped without being
        // started.
        TimerThread timerThread = new TimerThread(5000);

        if(timerRef.compareAndSet(null, timerThread))
        {
            Logger.debugRemote(tag, logMessages[1]);

            timerThread.setName(logMessages[2]);

            timerThread.start();
        }
    }

    private void stopTimer()
    {
        // The reference is cleared before cancelling, so a following startTimer can install a new
        // thread. A null result means no timer was registered, and nothing is done.
        TimerThread threadCopy = timerRef.getAndSet(null);

        if(threadCopy != null)
        {
            Logger.debugRemote(tag, logMessages[3]);

            // The thread is cancelled and then interrupted, so one blocked in sleep or wait also
            // returns.
            threadCopy.cancel();

            threadCopy.interrupt();
        }
    }

    /**
     * Builds the four log texts. Each pass of the outer loop XORs every character of the source
     * string with a key chosen by its position modulo 5, interns the result and stores it at
     * index. Cases 0 to 2 move on to the next slot, and the default case fills slot 3 and leaves
     * the loop.
     */
    static
    {
        int state = -1;

        String s = "";

        String[] values = new String[4];

        String[] target = values;

        int index = 0;

        decode:
        while(true)
        {
            state++;

            char[] chars = s.toCharArray();

            int len = chars.length;

            // For a one-character string the end test is skipped on the first step, so its only
            // character is transformed before the end is checked.
            boolean skipCheck = (len == 1);

            int i = 0;

            while(true)
            {
                if(!skipCheck)
                {
                    if(len <= i)
                    {
                        String decoded = new String(chars).intern();

                        int decodedLength = len;

                        switch(state)
                        {
                            case 0:
                                target[index] = decoded;

                                s = "";

                                index = 1;

                                target = values;

                                break;

                            case 1:
                                target[index] = decoded;

                                s = "";

                                index = 2;

                                target = values;

                                break;

                            case 2:
                                target[index] = decoded;

                                s = "";

                                index = 3;

                                target = values;

                                break;

                            default:
                                target[index] = decoded;

                                break decode;
                        }

                        break;
                    }

                    skipCheck = false;
                }

                char ch = chars[i];

                // For example, position 7 gives 7 % 5 = 2 and so mask 108, and position 10 wraps
                // back to mask 123.
                int slot = i % 5;

                int mask;

                switch(slot)
                {
                    case 0:
                        mask = 123;
                        break;

                    case 1:
                        mask = 78;
                        break;

                    case 2:
                        mask = 108;
                        break;

                    case 3:
                        mask = 28;
                        break;

                    default:
                        mask = 101;
                }

                chars[i] = (char) (ch ^ mask);

                i++;

                len = len;

                skipCheck = (len == 0);
            }
        }

        logMessages = values;

        tag = ActivityLifecycleTimer.class.getSimpleName();

        excludedNames = new NameSet();
    }

    /**
     * Filled by the static initializer. Entries 0 to 3 are used for the construction log, the
     * start log, the thread name and the stop log.
     */
    private static final String[] logMessages;
}
