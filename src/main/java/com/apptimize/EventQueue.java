/*
 * Queues analytics events through the dispatcher's executor and commits them to the uploader with
 * increasing sequence numbers and ordered times. Public entry points such as submitEvent,
 * setUserKey, applyExperiments and handleResponse only post tasks. The worker-side methods then
 * update the shared counters (lastSequence, latestTime, eventCount) and the current user key. Once
 * pending events plus those needed would pass 1000, new events are refused, and a single marker
 * event is stored at that first refusal. Events can also be held in a deferred list until
 * commitDeferred decides which to commit, and processBatch deletes uploaded events, recounts and
 * records a batch event carrying the server time.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventQueue implements EventSink {
    final EventDispatcher2 dispatcher;
    /**
     * While true, storeEvent parks events in deferred; commitDeferred clears it again.
     */
    boolean deferring;
    private List<AbstractBuilder<?, ?>> deferred;
    /**
     * Largest ordered time handed out so far; stored events are ordered relative to it.
     */
    private long latestTime;
    /**
     * Attributes of the last processed event, used to spot attribute changes that arrive without
     * an ATTRIBUTE_CHANGE event.
     */
    private Map<String, Object> attributes;
    /**
     * Set once the cap is hit and its marker stored; processBatch may clear it when it recounts
     * zero events.
     */
    private boolean limitReached;
    private int eventCount;
    /**
     * Sequence number of the last committed event; the next commit uses this value plus one.
     */
    private long lastSequence;
    private String currentKey;
    /**
     * Most recently requested key; it differs from currentKey while a key change could not yet be
     * stored for lack of room.
     */
    private String pendingKey;
    /**
     * Holds the latch of an active suspend, or null, so at most one suspend is outstanding at a
     * time.
     */
    private AtomicReference<CountDownLatch> suspendLatch;
    /**
     * True when the last processed event was a TOGGLE event, so that a following TOGGLE event is
     * dropped.
     */
    private boolean suppressed;
    private volatile boolean stopped;
    private Handler handler;
    /**
     * Eight log strings filled by the static initializer.
     */
    private static final String[] messages;

    static {
        // Slots are written in order 0 through 7: the first pass (next -1) takes the default
        // branch, steps 0 to 6 follow, and step 6 publishes the array to messages.
        String[] table = new String[8];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int remaining = length;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 1;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // While pos is below the string length, characters are XORed with a key
                        // chosen by position modulo 5.
                        switch (pos % 5) {
                            case 0:
                                key = 110;
                                break;
                            case 1:
                                key = 62;
                                break;
                            case 2:
                                key = 94;
                                break;
                            case 3:
                                key = 3;
                                break;
                            default:
                                key = 11;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        at = remaining;
                    }
                    phase = 1;
                    continue;
                }
                if ((remaining = remaining) <= pos) {
                    String decoded = new String(buffer).intern();
                    int limit = remaining;
                    switch (step) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            messages = table;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    EventQueue(final EventDispatcher2 dispatcher) {
        super();
        this.dispatcher = dispatcher;
        this.stopped = false;
        this.latestTime = 0L;
        this.lastSequence = 0L;
        this.eventCount = 0;
        this.limitReached = false;
        this.currentKey = null;
        this.pendingKey = this.currentKey;
        this.suspendLatch = new AtomicReference<CountDownLatch>(null);
        this.suppressed = false;
        this.deferring = false;
        this.deferred = new ArrayList<AbstractBuilder<?, ?>>();
        // The startup task is posted only if the telemetry worker is running; otherwise the
        // counters stay at their zero values.
        this.scheduleStartup();
    }

    @Override
    public synchronized boolean isStopped() {
        return this.stopped;
    }

    private void scheduleStartup() {
        if (!this.dispatcher.telemetry.getWorker().isRunning()) {
            return;
        }
        this.dispatcher.executor.execute(new LoadStateTask(this));
    }

    @Override
    public synchronized void shutdown() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.dispatcher.uploader.shutdown();
    }

    void loadState() {
        // Disk writes are allowed on this thread for the read, and the outer finally restores the
        // previous policy even if opening the reader fails.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final DatabaseAccess reader = this.dispatcher.storage.getDatabase().openReader();
            try {
                final JSONObject state = reader.getConfig();
                final int storedCount = reader.getEventCount();
                reader.markSuccessful();
                if (state != null) {
                    this.lastSequence = EventRecord2.sequenceOf(state);
                    this.latestTime = EventRecord2.timeOf(state);
                    // Stored as an unmodifiable copy, so later changes to the parsed map do not
                    // reach the queue's attributes.
                    this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(EventRecord2.attributesOf(state)));
                    this.eventCount = storedCount;
                    this.currentKey = EventRecord2.keyOf(state);
                    this.pendingKey = this.currentKey;
                }
            }
            catch (JSONException ex) {
                ApptimizeLogger.errorTaggedWithThrowable(EventTracker.TAG, EventQueue.messages[6], ex);
            }
            finally {
                reader.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    void applyKey(final String pendingKey) {
        if (this.stopped) {
            return;
        }
        // Recorded before the checks, so a change refused for lack of room is retried later by
        // processBatch.
        this.pendingKey = pendingKey;
        if (ApptimizeUtils.equalsNullSafe(this.currentKey, pendingKey)) {
            return;
        }
        // Two slots are needed because a key change writes two events.
        if (!this.canAddEvents(2)) {
            return;
        }
        final KeyChangeBuilder keyChange = KeyChangeAttribute.create();
        keyChange.setNewKey(pendingKey);
        this.dispatcher.prepareRequest(keyChange);
        // Stored before currentKey switches, so the key-change event carries the old key, while
        // the key-end event stored afterwards carries the new key and names the old one.
        this.storeEvent(keyChange);
        final String previousKey = this.currentKey;
        this.currentKey = pendingKey;
        final KeyEndBuilder keyEnd = KeyEndAttribute.create();
        keyEnd.setPreviousKey(previousKey);
        this.dispatcher.prepareRequest(keyEnd);
        this.storeEvent(keyEnd);
    }

    @Override
    public void resume() {
        // getAndSet clears the slot first, so a second resume without a new suspend does nothing.
        final CountDownLatch latch = this.suspendLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void suspend() {
        final CountDownLatch latch = new CountDownLatch(1);
        // compareAndSet installs the latch only if none is active, so repeated suspend calls
        // before a resume start just one LatchWaitTask.
        if (this.suspendLatch.compareAndSet(null, latch)) {
            this.dispatcher.executor.execute(new LatchWaitTask(this, latch));
        }
    }

    @Override
    public void setUserKey(final String key) {
        this.dispatcher.executor.execute(new ApplyKeyTask(this, key));
    }

    void processEvent(final AbstractBuilder<?, ?> abstractBuilder, final Encoder encoder) {
        // Must run on the telemetry worker thread, which checkThread verifies before anything else
        // happens.
        this.dispatcher.telemetry.getWorker().checkThread();
        if (this.stopped) {
            return;
        }
        this.recordAttributes(abstractBuilder);
        final boolean suppressible = abstractBuilder.getType() == AttributeKinds.TOGGLE;
        // After one TOGGLE event, every following TOGGLE event is dropped until some other event
        // type resets the flag. Example: TOGGLE, TOGGLE, ATTRIBUTE_CHANGE, TOGGLE stores the
        // first, third and fourth events when there is room.
        if (suppressible && this.suppressed) {
            ApptimizeLogger.debug(EventTracker.TAG, EventQueue.messages[5]);
            return;
        }
        this.suppressed = suppressible;
        // Two slots cover this event and a possible gap event from recordGapIfClockWentBack.
        if (!this.canAddEvents(2)) {
            return;
        }
        this.recordGapIfClockWentBack(abstractBuilder);
        this.storeEvent(abstractBuilder);
        // Only IMMEDIATE events ask the uploader to send right away; other events wait for a later
        // upload.
        if (encoder == Encoder.IMMEDIATE) {
            this.dispatcher.uploader.requestUpload();
        }
    }

    @Override
    public void submitEvent(final AbstractBuilder<?, ?> abstractBuilder, final Encoder encoder) {
        this.dispatcher.executor.execute(new ProcessEventTask(this, abstractBuilder, encoder));
    }

    private void storeEvent(final AbstractBuilder<?, ?> abstractBuilder) {
        abstractBuilder.setKey(this.currentKey);
        this.adjustTimestamp(abstractBuilder);
        // When deferring, flowMode 0 only holds the event back, while any other flowMode also
        // commits it at once.
        if (this.deferring) {
            this.deferred.add(abstractBuilder);
            if (EventRecord2.flowMode == 0) {
                return;
            }
        }
        this.commitEvent(abstractBuilder);
    }

    private void commitEvent(final AbstractBuilder<?, ?> abstractBuilder) {
        // Sequences rise by one per commit and continue from the value restored by loadState.
        // Example: a lastSequence of 41 gives this event 42.
        abstractBuilder.setSequence(this.lastSequence + 1L);
        ++this.lastSequence;
        final EventRecord2 record = abstractBuilder.build();
        this.dispatcher.uploader.enqueue(record);
        ++this.eventCount;
    }

    private void recordAttributes(final AbstractBuilder<?, ?> abstractBuilder) {
        this.dispatcher.telemetry.getWorker().checkThread();
        final Map<String, Object> newAttributes = abstractBuilder.getAttributes();
        // Mismatches are reported remotely except for ATTRIBUTE_CHANGE events, and no comparison
        // is made until a first attribute set is known.
        if (this.attributes != null && !NumberComparator.areEqual(newAttributes, this.attributes) && abstractBuilder.getType() != AttributeKinds.ATTRIBUTE_CHANGE) {
            ApptimizeLogger.errorRemote(EventTracker.TAG, EventQueue.messages[7]);
        }
        this.attributes = newAttributes;
    }

    private boolean canAddEvents(final int needed) {
        // Committed and deferred events both count toward the limit of 1000. Example: 997
        // committed, 1 deferred and needed 2 sum to exactly 1000, which still passes; needed 3
        // would not.
        final int pending = this.eventCount + this.deferred.size();
        if (!this.limitReached && pending + needed <= 1000) {
            return true;
        }
        if (this.limitReached) {
            return false;
        }
        // On the first refusal, one marker event holding the pending count is stored without any
        // room check, then limitReached makes later calls refuse silently.
        final IntSpecBase<?> intAttribute = IntAttribute.create();
        this.dispatcher.prepareRequest(intAttribute);
        intAttribute.setCount(pending);
        this.storeEvent(intAttribute);
        this.limitReached = true;
        return false;
    }

    private void recordGapIfClockWentBack(final AbstractBuilder<?, ?> abstractBuilder) {
        // A gap is recorded only when the event time is at least 60000 ms before latestTime.
        // Example: with latestTime 100000, a timestamp of 40000 records a gap and 40001 does not.
        if (abstractBuilder.getTimestamp() > this.latestTime - 60000L) {
            return;
        }
        this.recordGap(abstractBuilder.getTimestamp(), abstractBuilder.getElapsed());
    }

    @Override
    public void applyExperiments(final Set<ExperimentType> set) {
        this.dispatcher.executor.execute(new ApplyExperimentsTask(this, set));
    }

    @Override
    public void handleResponse(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        this.dispatcher.executor.execute(new UploadBatchTask(this, list, httpURLConnection));
    }

    void commitDeferred(final Set<ExperimentType> set) {
        // In flowMode 0, deferred events with a non-null experiment that is absent from set are
        // dropped and the rest are committed; in any other flowMode only the first deferred event
        // is committed.
        final boolean altFlow = EventRecord2.flowMode != 0;
        if (!this.deferring) {
            return;
        }
        this.deferring = false;
        for (final AbstractBuilder<?, ?> abstractBuilder : this.deferred) {
            final ExperimentType experiment = abstractBuilder.getExperiment();
            if (experiment != null && !set.contains(experiment) && !altFlow) {
                continue;
            }
            this.commitEvent(abstractBuilder);
            if (altFlow) {
                break;
            }
        }
        // Skipped events are discarded here, not kept for a later call.
        this.deferred.clear();
        this.dispatcher.uploader.requestUpload();
    }

    private void adjustTimestamp(final AbstractBuilder<?, ?> abstractBuilder) {
        // In flowMode 0, a latestTime of 500 with a timestamp of 600 gives ordered time 600, while
        // a timestamp of 400 gives 501. In other flow modes a newer timestamp also falls through,
        // so 600 yields ordered time 601 and latestTime 601.
        if (abstractBuilder.getTimestamp() > this.latestTime) {
            abstractBuilder.setOrderedTime(abstractBuilder.getTimestamp());
            this.latestTime = abstractBuilder.getTimestamp();
            if (EventRecord2.flowMode == 0) {
                return;
            }
        }
        abstractBuilder.setOrderedTime(this.latestTime + 1L);
        ++this.latestTime;
    }

    private void recordGap(final long timestamp, final long elapsed) {
        if (this.stopped) {
            return;
        }
        // The gap event carries the event's timestamp, its elapsed time and the session start, and
        // spans from one past the old latestTime to the new timestamp.
        final AttributeSpec<?> timestampPairAttribute = TimestampPairAttribute.create();
        this.dispatcher.attachIdentity(timestampPairAttribute);
        timestampPairAttribute.setTimestamp(timestamp);
        timestampPairAttribute.setElapsed(elapsed);
        timestampPairAttribute.setSession(this.dispatcher.startTime);
        final long resumeTime = this.latestTime + 1L;
        // latestTime is rewound to just below the incoming timestamp, so ordering restarts from
        // that earlier clock instead of continuing at latestTime plus one.
        this.latestTime = timestamp - 1L;
        timestampPairAttribute.setFrom(resumeTime).setTo(timestamp);
        this.storeEvent(timestampPairAttribute);
    }

    @Override
    public void deferEvents() {
        this.dispatcher.executor.execute(new DeferEventsTask(this));
    }

    public void processBatch(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        final boolean altFlow = EventRecord2.flowMode != 0;
        this.dispatcher.telemetry.getWorker().checkThread();
        // An empty list is ignored, so buildBatchEvent always receives at least one entry.
        if (list.size() == 0) {
            return;
        }
        // This snapshot is restored if the transaction does not commit, so a failed batch leaves
        // the cap state as it was.
        final boolean limitReached = this.limitReached;
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final DatabaseProvider provider = this.dispatcher.storage.getDatabase();
            // Locking the uploader makes this step exclusive with any other code that also locks
            // it.
            synchronized (this.dispatcher.uploader) {
                final DatabaseHandle handle = provider.openWriter();
                boolean committed = false;
                try {
                    handle.removeEvents(list);
                    // Counts the stored events that remain plus those still queued in the
                    // uploader; a count of zero clears the cap.
                    this.eventCount = handle.getEventCount() + this.dispatcher.uploader.getCount();
                    if (this.eventCount == 0) {
                        this.limitReached = false;
                    }
                    // One slot is enough here, since only the batch event is stored.
                    if (this.canAddEvents(1)) {
                        this.storeEvent(this.buildBatchEvent(list, httpURLConnection));
                    }
                    // Retries a key change that applyKey could not store earlier for lack of room.
                    if (!ApptimizeUtils.equalsNullSafe(this.pendingKey, this.currentKey)) {
                        this.applyKey(this.pendingKey);
                    }
                    this.dispatcher.uploader.persist(handle);
                    handle.markSuccessful();
                    committed = true;
                }
                finally {
                    handle.close();
                    // On commit, flowModes other than 0 also restore the snapshot, so only
                    // flowMode 0 keeps a cap cleared by this batch; without a commit the snapshot
                    // is always restored.
                    if (committed) {
                        this.dispatcher.uploader.onCommitted();
                        if (altFlow) {
                            this.limitReached = limitReached;
                        }
                    }
                    else {
                        this.limitReached = limitReached;
                    }
                    this.eventCount = this.dispatcher.countPendingEvents();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    private AbstractBuilder<?, ?> buildBatchEvent(final List<JSONObject> list, final HttpURLConnection httpURLConnection) {
        this.dispatcher.telemetry.getWorker().checkThread();
        long first = -1L;
        long last = -1L;
        try {
            // Sequences of the first and last uploaded events; each stays -1 if it cannot be read,
            // and a failure on the first skips reading the last.
            first = EventRecord2.sequenceOf(list.get(0));
            last = EventRecord2.sequenceOf(list.get(list.size() - 1));
        }
        catch (JSONException ex) {
            ApptimizeLogger.errorTaggedWithThrowable(EventTracker.TAG, EventQueue.messages[4], ex);
        }
        long time = -1L;
        // The header named by messages[1] is parsed with the pattern in messages[3]; time stays -1
        // when the header is missing or cannot be parsed.
        final String headerField = httpURLConnection.getHeaderField(EventQueue.messages[1]);
        parseDate: {
            RuntimeException failure;
            if (headerField != null) {
                try {
                    time = new SimpleDateFormat(EventQueue.messages[3]).parse(headerField).getTime();
                    break parseDate;
                }
                catch (ParseException ex) {
                    try {
                        ApptimizeLogger.errorWithThrowable(EventTracker.TAG, EventQueue.messages[0] + headerField, ex);
                        // In flowMode 0 a parse failure is only logged; other modes also write the
                        // info log used for a missing header.
                        if (EventRecord2.flowMode == 0) {
                            break parseDate;
                        }
                    }
                    catch (RuntimeException ex2) {
                        failure = ex2;
                        throw failure;
                    }
                }
            }
            try {
                ApptimizeLogger.info(EventTracker.TAG, EventQueue.messages[2]);
                break parseDate;
            }
            catch (RuntimeException ex3) {
                failure = ex3;
            }
            throw failure;
        }
        // The server time, first sequence and last sequence are passed to setStartTime, setEndTime
        // and setDuration, in that order.
        final TimedBuilder timedBuilder = TripleTimestampAttribute.create();
        this.dispatcher.prepareRequest(timedBuilder);
        return timedBuilder.setStartTime(time).setEndTime(first).setDuration(last);
    }

    void ensureHandlerThread() {
        // Does nothing unless EventDispatcher2.useHandlerThread is set.
        if (!EventDispatcher2.useHandlerThread) {
            return;
        }
        // The looper thread and its Handler are created once and reused on later calls.
        if (this.handler == null) {
            final LooperThread looperThread = new LooperThread(this);
            looperThread.start();
            this.handler = new Handler(looperThread.getLooper());
        }
        final CountDownLatch latch = new CountDownLatch(1);
        this.handler.post(new HandlerSyncTask(this, latch));
        try {
            // The caller blocks until the latch handed to HandlerSyncTask is counted down; an
            // interrupt ends the wait early and restores the thread's interrupt flag.
            latch.await();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
