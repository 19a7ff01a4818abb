/*
 * Tests EventTracker recording against MemStore, one in-memory object acting as data store,
 * database provider and handle, and a Clock whose time the tests set. Work runs on a
 * SerialExecutor over the clock's worker, so drain queues a countdown behind earlier tasks before
 * anything reads getPendingEvents. describe flattens each event to its type, seq, user and one
 * chosen field, which is what the assertions compare. uploadRequests counts the PendingCounter's
 * callback calls.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The event log (EventTracker over EventQueue and PendingCounter) on an in-memory event table
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    static final class MemStore implements DataStore, DatabaseProvider, DatabaseHandle {
        final List<JSONObject> rows = new ArrayList<>();
        public DatabaseProvider getDatabase() { return this; }
        public DatabaseAccess openReader() { return this; }
        public DatabaseHandle openWriter() { return this; }
        public void recreate() {}
        public void markSuccessful() {}
        public void close() {}
        public String getValue(String key) { return null; }
        public List<JSONObject> getEvents() { return new ArrayList<>(rows); }
        public int getEventCount() { return rows.size(); }
        /**
         * The last row doubles as the config, or null when there are no rows.
         */
        public JSONObject getConfig() { return rows.isEmpty() ? null : rows.get(rows.size() - 1); }
        public void putValue(String key, String value) {}
        public void removeValue(String key) {}
        public void addEvents(List<JSONObject> events) { rows.addAll(events); }
        /**
         * JSONObject does not override equals, so removeAll drops only the same instances that
         * getEvents handed out.
         */
        public void removeEvents(List<JSONObject> events) { rows.removeAll(events); }
        public void addRecords(List<EventRecord2> records) {
            try {
                for (EventRecord2 r : records) rows.add(r.toJson());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Clock extends Telemetry {
        /**
         * A fixed starting time keeps the ordered values predictable; tests move now backwards to
         * simulate the clock going back.
         */
        long now = 10_000_000;
        @Override long getTime() { return now; }
    }

    private final Clock clock = new Clock();
    private final MemStore store = new MemStore();
    private final SerialExecutor worker = new SerialExecutor(clock.worker);
    private final AtomicInteger uploadRequests = new AtomicInteger();
    private final HashMap<String, Object> none = new HashMap<>();
    private EventTracker log;

    @Before
    public void setUp() {
        log = newLog();
    }

    private EventTracker newLog() {
        return new EventTracker(store, new ConfigStore(), clock, new PendingCounter(store, uploadRequests::incrementAndGet), worker);
    }

    private void drain() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task runs only after everything queued before it, so returning from the wait
        // means earlier work is done.
        worker.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    private List<JSONObject> events() throws Exception {
        drain();
        return log.getPendingEvents();
    }

    // type, sequence and user of each event, plus the named field
    private static String describe(List<JSONObject> events, String field) {
        StringBuilder s = new StringBuilder();
        for (JSONObject e : events) {
            s.append(e.optString("type")).append(':').append(e.optLong("seq")).append(':').append(e.opt("user"))
                    .append(':').append(e.opt(field)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void eventsGetSequencesAndOrderedTimesAndAGapRecordWhenTheClockGoesBack() throws Exception {
        long t = clock.now;
        log.recordEvent("a", ExperimentType.METRIC, none);
        log.recordEvent("b", ExperimentType.METRIC, none);
        clock.now = t - 30_000;
        log.recordCustomEvent("c", none);
        clock.now = t - 150_000;
        log.recordCustomEvent("d", none);
        // Worked trace: a and b get t and t+1. c, at t-30000, is still placed at t+2, so a small
        // step back keeps the ordering. d, at t-150000, first gets a TIMESTAMP_PAIR at its own
        // time and then its event at t-149999, so a large step back restarts the ordering.
        assertEquals("TRACK_EVENT:1:null:" + t + " TRACK_EVENT:2:null:" + (t + 1) + " ATTRIBUTE_MAP:3:null:" + (t + 2)
                + " TIMESTAMP_PAIR:4:null:" + (t - 150_000) + " ATTRIBUTE_MAP:5:null:" + (t - 149_999),
                describe(events(), "ordered"));
        JSONObject tracked = events().get(0).getJSONObject(AttributeMapRecord.PAYLOAD);
        // A tracked event with no attributes carries an empty ma object as its payload.
        assertEquals("{\"ma\":{}}", tracked.toString());
    }

    @Test
    public void eventsWaitForTheEventTypesAndOnlyEnabledTypesAreKept() throws Exception {
        // While event types are unavailable, events are held. Once only METRIC is enabled, the
        // view event is dropped and the held buy and custom events come before the later one.
        log.onEventTypesUnavailable();
        log.recordEvent("view", ExperimentType.VIEW_EVENT, none);
        log.recordEvent("buy", ExperimentType.METRIC, none);
        log.recordCustomEvent("custom", Collections.<String, Object>singletonMap("k", 1));
        assertEquals(0, events().size());
        int requests = uploadRequests.get();
        log.setEnabledEventTypes(EnumSet.of(ExperimentType.METRIC));
        log.recordCustomEvent("later", none);
        List<JSONObject> events = events();
        assertEquals("TRACK_EVENT:1:null:null ATTRIBUTE_MAP:2:null:custom ATTRIBUTE_MAP:3:null:later", describe(events, "name"));
        assertEquals(1, events.get(1).getJSONObject("properties").getInt("k"));
        // Enabling the types plus one more event adds exactly one upload request.
        assertEquals(requests + 1, uploadRequests.get());
    }

    @Test
    public void aNewUserIdIsRecordedOnceAndLaterEventsCarryIt() throws Exception {
        log.recordCustomEvent("a", none);
        log.setUserId("u1");
        // Setting the same id twice records one change. Each change emits KEY_CHANGE under the old
        // user and KEY_END under the new one, and later events carry the new user.
        log.setUserId("u1");
        log.recordCustomEvent("b", none);
        log.setUserId("u2");
        List<JSONObject> events = events();
        assertEquals("ATTRIBUTE_MAP:1:null:null KEY_CHANGE:2:null:u1 KEY_END:3:u1:null ATTRIBUTE_MAP:4:u1:null"
                + " KEY_CHANGE:5:u1:u2 KEY_END:6:u2:null", describe(events, "newUser"));
        // The KEY_END closing the u2 change names u1 as its previousUser.
        assertEquals("u1", events.get(5).getString("previousUser"));
    }

    @Test
    public void theLogStopsAtAThousandAndAnUploadDeletesWhatWasSentAndReplaysTheUserChange() throws Exception {
        // 1005 events plus a user change exceed the cap: the log keeps 1000 entries, and the
        // thousandth is an INT record.
        for (int i = 0; i < 1005; i++) {
            log.recordCustomEvent("e" + i, none);
        }
        log.setUserId("u");
        List<JSONObject> sent = events();
        assertEquals(1000, sent.size());
        assertEquals("INT:1000:null:null", describe(sent.subList(999, 1000), "name"));
        log.onEventsSent(sent, new HttpURLConnection(new URL("http://localhost/")) {
            public void disconnect() {}
            public boolean usingProxy() { return false; }
            public void connect() {}
        });
        log.recordCustomEvent("next", none);
        // After the sent rows are deleted, sequences continue at 1001 with a TRIPLE_TIMESTAMP. The
        // user change that was cut off is replayed as KEY_CHANGE and KEY_END before the new event,
        // which carries user u.
        assertEquals("TRIPLE_TIMESTAMP:1001:null:null KEY_CHANGE:1002:null:null KEY_END:1003:u:null ATTRIBUTE_MAP:1004:u:next",
                describe(events(), "name"));
    }

    @Test
    public void shutdownStoresWhatIsPendingAndANewLogContinuesFromTheStore() throws Exception {
        log.setUserId("u");
        log.recordCustomEvent("a", none);
        log.recordCustomEvent("b", none);
        drain();
        // shutdown writes the four pending events (KEY_CHANGE, KEY_END, a, b) to the store, and
        // later recording is ignored.
        log.shutdown();
        assertEquals(4, store.rows.size());
        log.recordCustomEvent("ignored", none);
        assertEquals(4, events().size());
        // A new tracker over the same store picks up the stored events and continues the sequence
        // at 5 with user u.
        log = newLog();
        log.recordCustomEvent("c", none);
        assertEquals("ATTRIBUTE_MAP:5:u:c", describe(events().subList(4, 5), "name"));
    }
}
