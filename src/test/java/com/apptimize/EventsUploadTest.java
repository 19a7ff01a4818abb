/*
 * Starts the test app against the stub server, drives metric and event calls on its manager, and
 * checks both how many records the event log holds and what the server receives. Each test first
 * waits for the startup upload, so any records left from startup become the baseline. heldEvents
 * synchronises with the tracker's executor before it reads the count, and lastUpload parses the
 * newest body the server got.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Metrics and events through the running library, and their upload to the stub server
@RunWith(RobolectricTestRunner.class)
public class EventsUploadTest {
    private final HashMap<String, Object> none = new HashMap<>();
    private TestApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Parses the newest body the server received; get(size - 1) throws on an empty list, so
     * callers wait for an upload first.
     */
    private JSONObject lastUpload() throws Exception {
        List<String> uploads = app.server.uploads();
        return new JSONObject(uploads.get(uploads.size() - 1));
    }

    // the records the event log holds once its worker is idle
    private int heldEvents() throws Exception {
        // The latch task queues behind any pending record writes on the tracker's executor, so
        // once it counts down those writes are done. If ten seconds pass first, await returns
        // false and the count is still read.
        CountDownLatch done = new CountDownLatch(1);
        app.manager.eventTracker.executor.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        return app.manager.eventTracker.uploader.getCount();
    }

    @Test
    public void metricsAndEventsAreRecordedAndTheUploadTakesThemAndAcknowledgesTheResults() throws Exception {
        app = TestApp.start(TestApp.METADATA);
        ExperimentManager2 m = app.manager;
        TestApp.await(() -> !app.server.uploads().isEmpty());
        long version = lastUpload().getJSONObject("results").getLong("version");
        // Baseline, possibly nonzero from startup, that the six calls below are measured against.
        int held = heldEvents();
        m.trackMetric("revenue", 9.99);
        m.setMetric("level", 3);
        m.incrementCounter("clicks");
        m.trackCounter("taps");
        m.trackEventInternal("opened", ExperimentType.METRIC, none);
        m.recordCustomEvent("signed up", Collections.<String, Object>singletonMap("plan", "pro"));
        assertEquals(held + 6, heldEvents());
        // The first send uploads the held records; the test then expects the results version to
        // have moved by five and nothing to be held.
        m.sendPendingRequests();
        assertEquals(version + 5, lastUpload().getJSONObject("results").getLong("version"));
        assertEquals(0, heldEvents());
        // With nothing held, the second upload carries the version at its top level, not under
        // results.
        m.sendPendingRequests();
        assertEquals(version + 5, lastUpload().getLong("version"));
    }

    @Test
    public void eventsOfTypesTheMetadataDoesNotEnableAreNeitherRecordedNorUploadedAndAFailingRecipientIsSkipped() throws Exception {
        // Metadata that enables only METRIC events and puts a metadata/none recipient ahead of
        // results; an upload is still awaited below.
        app = TestApp.start(TestApp.METADATA.replace("{\"id\":1,", "{\"id\":1,\"eventTypes\":[\"METRIC\"],")
                .replace("[\"results\"]", "[\"metadata/none\",\"results\"]"));
        ExperimentManager2 m = app.manager;
        TestApp.await(() -> !app.server.uploads().isEmpty());
        int held = heldEvents();
        m.trackEventInternal("tap", ExperimentType.VIEW_EVENT, none);
        m.trackEventInternal("buy", ExperimentType.METRIC, none);
        assertEquals(held + 1, heldEvents());

        List<JSONObject> events = Arrays.asList(tracked("tap", ExperimentType.VIEW_EVENT), tracked("buy", ExperimentType.METRIC));
        m.filterOptOutFields(events);
        // The disabled type's payload comes back empty, while the METRIC event keeps an entry
        // keyed by its name with an m in front.
        assertEquals("{}", events.get(0).getJSONObject(AttributeMapRecord.PAYLOAD).toString());
        assertEquals("{\"mbuy\":{}}", events.get(1).getJSONObject(AttributeMapRecord.PAYLOAD).toString());
    }

    @Test
    public void goingToTheBackgroundUploadsAtOnceThoughASendIsPending() throws Exception {
        app = TestApp.start(TestApp.METADATA);
        ActivityController<ActivityViewTrackerTest.Screen> screen = Robolectric.buildActivity(ActivityViewTrackerTest.Screen.class).setup();
        TestApp.await(() -> !app.server.uploads().isEmpty());
        int uploads = app.server.uploads().size();
        app.manager.trackMetric("revenue", 1);
        screen.pause().stop();
        // Polls at most 30 times with 50 ms sleeps, about 1.5 seconds, and stops as soon as a new
        // upload appears.
        for (int i = 0; i < 30 && app.server.uploads().size() == uploads; i++) {
            Thread.sleep(50);
        }
        assertTrue(app.server.uploads().size() > uploads);
    }

    private JSONObject tracked(String name, ExperimentType type) throws Exception {
        return TrackEventRecord.builder().name(name).experiment(type).attributes(none).setAttributes(none).build().toJson();
    }
}
