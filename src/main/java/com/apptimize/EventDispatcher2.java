/*
 * Front end for analytics events. Each send method builds a record, stamps it with clock time,
 * uptime, the session start and the attributes from ConfigStore, and hands it with an Encoder to
 * the EventQueue created in the constructor. That queue receives this dispatcher, and lifecycle
 * calls such as flush, suspend, resume and stop are forwarded to it. loadPendingEvents and
 * countPendingEvents first call the telemetry worker's checkThread. They read the cache database
 * inside a transaction while holding the PendingCounter's monitor.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventDispatcher2
{
    final Telemetry telemetry;

    /**
     * The session start, read once from the telemetry clock. Every request is stamped with it as
     * its session.
     */
    final long startTime;

    final SerialExecutor executor;

    final DataStore storage;

    final private ConfigStore settings;

    /**
     * Binds two named methods of this class using the telemetry worker. It stays null if a method
     * lookup fails.
     */
    MethodDispatcher requestQueue;

    private EventSink sender;

    static final String TAG;

    public static boolean useHandlerThread;

    /**
     * Its monitor guards the database reads below, and its count is added to the stored event
     * count.
     */
    final PendingCounter uploader;

    public EventDispatcher2(DataStore storage, ConfigStore settings, Telemetry telemetry, PendingCounter uploader, SerialExecutor executor)
    {
        this.storage = storage;

        this.settings = settings;

        this.telemetry = telemetry;

        this.uploader = uploader;

        this.executor = executor;

        startTime = this.telemetry.getClock().getStartTime();

        try
        {
            // Looks up the methods by reflection and registers them under the first two texts in
            // strings. getDeclaredMethod throws NoSuchMethodException when no method with that
            // name and those parameter types exists.
            requestQueue = new ReflectiveBinder(this).addMethod(strings[0], EventDispatcher2.class.getDeclaredMethod("", AbstractBuilder.class, Encoder.class)).addMethod(strings[1], EventDispatcher2.class.getDeclaredMethod("", String.class)).build(telemetry.getWorker());
        }

        catch(NoSuchMethodException e)
        {
            // The error is logged and construction continues, leaving requestQueue unset.
            Logger.errorTaggedWithThrowable(TAG, strings[2], e);
        }

        // The sender must be set here, because every other method delegates to it without a null
        // check.
        sender = createSender();
    }

    public void setUserKey(String key)
    {
        sender.setUserKey(key);
    }

    public void flush()
    {
        sender.shutdown();
    }

    public void suspend()
    {
        sender.suspend();
    }

    public void resume()
    {
        sender.resume();
    }

    public void stop()
    {
        sender.deferEvents();
    }

    public void handleEvents(Set<ExperimentType> events)
    {
        sender.applyExperiments(events);
    }

    /**
     * An overridable step between sendRequest and the queue. By default it passes the prepared
     * builder straight to the sender.
     */
    protected void enqueueRequest(AbstractBuilder<?, ?> builder, Encoder encoder)
    {
        dispatch(builder, encoder);
    }

    /**
     * Track events and the item, refresh and batch records go with Encoder.PRIORITY. Properties,
     * experiment lists and pings go with Encoder.STANDARD.
     */
    protected void sendTrackEvent(String name, ExperimentType experiment, Map<String, Object> eventParameters)
    {
        sendRequest(TrackEventRecord.builder().name(name).experiment(experiment).attributes(eventParameters), Encoder.PRIORITY);
    }


    protected void sendEventWithProperties(String eventName, Map<String, Object> properties)
    {
        sendRequest(AttributeMapRecord.builder().name(eventName).attributes(properties), Encoder.STANDARD);
    }



    protected void sendList(List<Experiment> list)
    {
        sendRequest(BindingRecord.builder().experiments(list), Encoder.STANDARD);
    }


    protected void sendItem(TimestampTriple entry)
    {
        sendRequest(LongAndEntryAttribute.create().id(entry.getTestId()).entry(entry), Encoder.PRIORITY);
    }

    protected void sendPing()
    {
        sendRequest(EmptyAttribute.create(), Encoder.STANDARD);
    }

    protected void sendRefresh()
    {
        sendRequest(new SessionBuilder(AttributeKinds.REFRESH), Encoder.PRIORITY);
    }

    protected void sendBatch(int count, Set<Long> set, List<TimestampTriple> list)
    {
        sendRequest(EventListRecord.builder().count(count).ids(set).entries(list), Encoder.PRIORITY);
    }

    protected void sendIdBatch(Set<Long> set, List<TimestampTriple> list)
    {
        // This builder receives the settings attributes here and again in attachIdentity during
        // sendRequest.
        sendRequest(ExperimentListAttribute.create().ids(set).entries(list).setAttributes(settings.getAttributes()), Encoder.PRIORITY);
    }

    protected void handleList(List<Experiment> experiments)
    {

    }

    protected List<JSONObject> loadPendingEvents()
    {
        telemetry.getWorker().checkThread();

        List<JSONObject> results = new ArrayList<JSONObject>();

        // StrictMode allows disk writes for the current thread. The outer finally restores the
        // previous policy even if the read throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();

        try
        {
            DatabaseProvider provider = storage.getDatabase();

            synchronized(uploader)
            {
                // The counter's pending items are written out first, while its monitor is held, so
                // the reader opened next sees them.
                uploader.writePending();

                DatabaseAccess access = provider.openReader();

                try
                {
                    List<JSONObject> events = access.getEvents();

                    // The transaction is marked successful before close, so endTransaction commits
                    // instead of rolling back.
                    access.markSuccessful();

                    return events;
                }
                finally
                {
                    access.close();
                }
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    protected boolean hasPendingEvents()
    {
        // Returns false without touching the database when the worker is not running.
        if(!telemetry.getWorker().isRunning())
        {
            return false;
        }

        return countPendingEvents() != 0;
    }

    protected int countPendingEvents()
    {
        telemetry.getWorker().checkThread();

        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();

        try
        {
            DatabaseProvider provider = storage.getDatabase();

            synchronized(uploader)
            {
                DatabaseAccess access = provider.openReader();

                try
                {
                    // Adds the stored events to those the counter still holds. For example, 3 in
                    // the table and 2 pending give 5. Unlike loadPendingEvents, nothing is written
                    // out first.
                    int count = access.getEventCount() + uploader.getCount();

                    access.markSuccessful();

                    return count;
                }
                finally
                {
                    access.close();
                }
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    protected void handleResponse(List<JSONObject> list, HttpURLConnection conn)
    {
        sender.handleResponse(list, conn);
    }

    private void dispatch(AbstractBuilder<?, ?> builder, Encoder encoder)
    {
        sender.submitEvent(builder, encoder);
    }

    void sendRequest(AbstractBuilder<?, ?> builder, Encoder encoder)
    {
        // Once the sender is stopped, requests are dropped without being stamped or queued.
        if(sender.isStopped())
        {
            return;
        }

        // Stamping must come before enqueueRequest so the queued builder already carries time,
        // uptime, session and attributes.
        prepareRequest(builder);

        enqueueRequest(builder, encoder);
    }

    void prepareRequest(AbstractBuilder<?, ?> builder)
    {
        // Time and uptime are both read from the clock at the moment of sending.
        finishRequest(builder, telemetry.getClock().getTime(), telemetry.getClock().getUptime());
    }

    private void finishRequest(AbstractBuilder<?, ?> builder, long time, long uptime)
    {
        applyTiming(builder, time, uptime);

        attachIdentity(builder);
    }

    void attachIdentity(AbstractBuilder<?, ?> builder)
    {
        builder.setAttributes(settings.getAttributes());
    }

    private void applyTiming(AbstractBuilder<?, ?> builder, long time, long uptime)
    {
        builder.setTimestamp(time);

        builder.setElapsed(uptime);

        builder.setSession(startTime);
    }

    private EventSink createSender()
    {
        return new EventQueue(this);
    }

    private static final String[] strings;

    /**
     * Fills strings. Each outer pass XORs the source's characters with a key chosen by position
     * modulo 5, interns the result and stores it at index. Passes 0 and 1 move on to the next
     * slot, and the third fills slot 2 and exits. TAG and useHandlerThread are set afterwards.
     */
    static
    {
        int state = -1;

        String s = "";

        String[] values = new String[3];

        String[] target = values;

        int index = 0;

        decode:
        while(true)
        {
            state++;

            char[] chars = s.toCharArray();

            int len = chars.length;

            // Here the end check always runs before the first character, with no one-character
            // special case.
            boolean skipCheck = false;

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

                            default:
                                target[index] = decoded;

                                break decode;
                        }

                        break;
                    }

                    skipCheck = false;
                }

                char ch = chars[i];

                // For example, position 4 uses mask 72 and position 5 wraps back to 98.
                int slot = i % 5;

                int mask;

                switch(slot)
                {
                    case 0:
                        mask = 98;
                        break;

                    case 1:
                        mask = 101;
                        break;

                    case 2:
                        mask = 10;
                        break;

                    case 3:
                        mask = 79;
                        break;

                    default:
                        mask = 72;
                }

                chars[i] = (char) (ch ^ mask);

                i++;

                len = len;

                skipCheck = (len == 0);
            }
        }

        strings = values;

        TAG = EventDispatcher2.class.getSimpleName();

        useHandlerThread = false;
    }
}
