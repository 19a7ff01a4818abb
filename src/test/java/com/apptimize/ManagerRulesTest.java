/*
 * Covers manager-level rules. TaskRunner runs nested runAndWait calls inline on its worker and
 * keeps working after a task throws. Loaders and variables give their defaults before any app
 * starts. A directly built ExperimentManager2 puts its two attribute maps into the settings store.
 * Metadata state flags follow the refresh flags, and repeated pending refreshes report the
 * combined state once.
 */
package com.apptimize;

import static com.apptimize.Apptimize.ApptimizeMetadataStateFlags.AVAILABLE;
import static com.apptimize.Apptimize.ApptimizeMetadataStateFlags.REFRESHING;
import static com.apptimize.Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {
    @Test
    public void runAndWaitRunsNestedTasksInlineOnItsWorkerAndSurvivesAFailingTask() {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        TaskRunner.runAndWait(() -> {
            // The inner call runs on the same worker thread as the outer one, as the assertions
            // check, rather than being queued behind it.
            TaskRunner.runAndWait(() -> threads.add(Thread.currentThread()));
            threads.add(Thread.currentThread());
        });
        assertEquals(2, threads.size());
        assertSame(threads.get(0), threads.get(1));
        assertNotSame(Thread.currentThread(), threads.get(0));
        // A throwing task leaves the worker usable: the next task still runs on the same thread.
        TaskRunner.runAndWait(() -> {
            throw new IllegalStateException("task failed");
        });
        TaskRunner.runAndWait(() -> threads.add(Thread.currentThread()));
        assertSame(threads.get(0), threads.get(2));
    }

    @Test
    public void loadersGiveTheirDefaultsBeforeSetup() {
        // No app is started in this test, so each loader or variable falls back to its default or
        // an empty value. TestErrorLoader yields an IllegalArgumentException as its value instead
        // of throwing.
        assertEquals(5, (int) new IntLoader(5, "size", null).load());
        assertEquals(3L, (long) new ApptimizeVar<>("size", 3L).value());
        assertNull(new StringLoader().load());
        assertTrue(new EnumSetLoader().load().isEmpty());
        assertTrue(new TestErrorLoader(null, "Color", null).load() instanceof IllegalArgumentException);
    }

    @Test
    public void aNewManagerStoresBothTheAttributesAndTheBaseAttributesItIsGiven() {
        Application ctx = RuntimeEnvironment.getApplication();
        ApptimizeConfig config = new ApptimizeConfig(new ApptimizeOptions(), new UserIdentity(null, "id"), "1", true);
        DataStore store = CacheDatabase.storeFor(ctx, StoreType.PRIMARY,
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        ConfigStore settings = new ConfigStore();
        Telemetry telemetry = new Telemetry();
        RequestSender sender = new RequestSender(config, "key");
        // Built only for its constructor's effect on settings and shut down at once; the first
        // singleton map is the attributes and the second the base attributes.
        new ExperimentManager2(new SessionState(store, config, false), new EventTracker(store, settings, telemetry,
                new PendingCounter(store, sender::scheduleSend), new SerialExecutor(telemetry.worker)), new MetricStore(store, config),
                settings, new FeatureFlagStore(), new AttributesSource(), new BucketingStore(ctx), null, null, null, null, null,
                new PropertyStore(new JSONObject()), "id", "key", "id", Collections.<String, Object>singletonMap("plan", "pro"),
                Collections.<String, Object>singletonMap("os", "android"), store, store, null, sender, ctx, config,
                new RunningTests(), false, true, false, false).shutdown();
        assertEquals(Collections.singletonMap("plan", "pro"), settings.getAttributes());
        assertEquals(Collections.singletonMap("os", "android"), settings.getBaseAttributes());
    }

    @Test
    public void metadataStateFlagsFollowTheRefreshStateAndFeatureFlagsTheirConditions() throws Exception {
        TestApp app = TestApp.start(ParticipationTest.METADATA);
        ExperimentManager2 m = app.manager;
        try {
            // No refresh flag means available and up to date; loading, retrying or pending, even
            // with stale, means available and refreshing.
            assertEquals(EnumSet.of(AVAILABLE, UP_TO_DATE), m.computeMetadataStateFlags(EnumSet.noneOf(RefreshFlag.class)));
            for (RefreshFlag flag : EnumSet.of(RefreshFlag.LOADING, RefreshFlag.RETRYING, RefreshFlag.PENDING)) {
                assertEquals(EnumSet.of(AVAILABLE, REFRESHING), m.computeMetadataStateFlags(EnumSet.of(flag, RefreshFlag.STALE)));
            }
            assertEquals(m.getMetadataStateFlags(), new EnumSetLoader().load());
            List<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> seen = new CopyOnWriteArrayList<>();
            m.addMetadataStateListener(seen::add);
            // Two pending refreshes in a row; the listener is expected to see the available,
            // refreshing and up-to-date set exactly once.
            m.refreshWithFlags(EnumSet.of(RefreshFlag.PENDING));
            m.refreshWithFlags(EnumSet.of(RefreshFlag.PENDING));
            TestApp.await(() -> !seen.isEmpty());
            // Drains the worker and the main thread so that every listener call has landed before
            // counting.
            ParticipationTest.flush();
            assertEquals(1, seen.stream().filter(EnumSet.of(AVAILABLE, REFRESHING, UP_TO_DATE)::equals).count());

            // In the metadata beta has an empty condition list and comes back true; gamma has one
            // empty condition and comes back false.
            Map<String, Boolean> flags = new HashMap<>();
            flags.put("beta", true);
            flags.put("gamma", false);
            assertEquals(flags, m.getFeatureFlags());
        } finally {
            app.stop();
        }
    }
}
