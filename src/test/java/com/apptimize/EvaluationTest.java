/*
 * Drives the whole evaluation pipeline through a TestApp started with the MD metadata, and reads
 * the results back through the manager. setUp uses reflection to reach the private
 * ExperimentManager loader and the request sender's fetching flag. It also registers listeners
 * that append snapshot changes, moves, processed events and metadata-state flags to calls as
 * strings. Tests then wait on calls or on resolved values, and fetch publishes new metadata to
 * TestApp's server before waiting on a given condition.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {
    /**
     * In MD, test 7 gives its whole share to variant 71 (green); test 8 and event 61 each carry an
     * empty condition; gone has a value with an attributes list; hotfix 90 points at test 5; and
     * override iu1 sets size.
     */
    static final String MD = ("{'id':1,'recipients':['results'],'values':{'color':[{'value':'gray'}],"
            + "'size':[{'value':'10'}],'gone':[{'value':'g','attributes':[{}]}]},"
            + "'hotfixes':[{'id':90,'testId':5,'values':{'banner':{'value':'fixed'}}}],"
            + "'overrides':[{'id':'iu1','values':{'size':{'value':'20'}}}],"
            + "'events':[{'record':{'id':60}},{'record':{'id':61},'conditions':[{}]}],'tests':["
            + "{'id':7,'name':'T7','variants':[{'id':70,'percent':0,'values':{'color':{'value':'blue'}}},"
            + "{'id':71,'percent':100,'values':{'color':{'value':'green'}}}]},"
            + "{'id':8,'conditions':[{}],'variants':[{'id':80,'percent':100,'values':{'shape':{'value':'round'}}}]}]}").replace('\'', '"');
    private TestApp app;
    private ExperimentManager loader;
    private AtomicBoolean fetching;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestApp.start(MD);
        loader = (ExperimentManager) field(app.manager, "experimentLoader");
        // fetching is read so that fetch waits for any running fetch to finish before starting
        // another.
        fetching = (AtomicBoolean) field(app.manager.requestSender, "fetching");
        app.manager.addListener(new SnapshotListener() {
            public void notifyChanged(boolean cached, ResultsV3 results) {
                calls.add("changed " + cached + " " + results.getEntryMap().keySet());
            }

            public void notifyReset() {
            }

            public void notifyMoved(EventRecord from, EventRecord to, ChangeSource source) {
                // Moves are logged by the color of the from and to records, for example "moved
                // green>blue LOCAL".
                calls.add("moved " + color(from) + ">" + color(to) + " " + source);
            }
        });
        app.manager.addExperimentsProcessedListener(() -> calls.add("processed"));
        app.manager.addMetadataStateListener(flags -> calls.add("flags " + flags));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private String value(String key) {
        Variant v = app.manager.findVariant(key);
        return v == null ? null : v.getValue();
    }

    // a fetch is skipped while another one runs
    private void fetch(String metadata, BooleanSupplier until) throws InterruptedException {
        // Without this wait, the new fetch could be skipped and until would wait on metadata that
        // was never fetched.
        TestApp.await(() -> !fetching.get());
        app.server.publish(TestApp.APP_KEY, metadata);
        app.manager.requestSender.fetchMetadata();
        TestApp.await(until);
    }

    private static String color(EventRecord r) {
        return r == null ? null : r.getVariants().get("color").getValue();
    }

    @Test
    public void metadataIsEvaluatedIntoTheSnapshot() throws Exception {
        EventRecord r = app.manager.getCurrentState();
        assertEquals(1, r.getSessionRecord().getConfig().getId());
        assertEquals("green", value("color"));
        // color resolves through test 7, and getVariantIds holds the test id 7, not the variant id
        // 71.
        assertEquals(Long.valueOf(7), r.getTestIdsByKey().get("color"));
        assertEquals(Set.of(7L), r.getVariantIds());
        // Test 8 and the gone value both carry an empty condition or attribute entry, and neither
        // yields a value.
        assertNull(value("shape"));
        assertNull(value("gone"));
        // The override raises size from 10 to 20, and the hotfix supplies banner under test id 5.
        assertEquals("20", value("size"));
        assertEquals("fixed", value("banner"));
        assertEquals(Long.valueOf(5), r.getTestIdsByKey().get("banner"));
        // getKeys lists only color and size, even though banner also resolves.
        assertEquals(Set.of("color", "size"), r.getKeys());
        Set<Long> records = new HashSet<>();
        for (ExperimentRecord e : r.getExperimentRecords()) {
            records.add(e.id);
        }
        // The records are hotfix 90, the chosen variant 71 and the unconditioned event 60; event
        // 61, which has a condition, is absent.
        assertEquals(Set.of(90L, 71L, 60L), records);
        assertTrue(app.manager.getInstantUpdates().containsKey("iu1"));
    }

    @Test
    public void forcedVariantIsEvaluatedAndTheListenersAreTold() throws Exception {
        // Forcing variant 70 makes test 7 resolve color to blue, and the move is reported as
        // LOCAL.
        app.manager.addEnrollment(70L);
        // the evaluation reports the move, then the processed listeners hear of it
        TestApp.await(() -> calls.contains("moved green>blue LOCAL") && calls.lastIndexOf("processed") > calls.indexOf("moved green>blue LOCAL"));
        assertEquals("blue", value("color"));
        assertEquals(70, app.manager.getCurrentState().getTests(Set.of(7L)).iterator().next().getVariantId());
    }

    @Test
    public void newerMetadataReplacesTheSnapshotAndOlderOrBadMetadataDoesNot() throws Exception {
        long checksum = loader.checksum();
        // With id 2 and every 100 percent share set to 0, test 7 enrolls no one. The changed
        // listener therefore sees an empty entry set, and color falls back to the default gray.
        fetch(MD.replace("\"id\":1,", "\"id\":2,").replace("\"percent\":100", "\"percent\":0"), () -> calls.contains("changed false []"));
        assertEquals(2, app.manager.getCurrentState().getSessionRecord().getConfig().getId());
        assertEquals("gray", value("color"));
        assertTrue(app.manager.getCurrentState().getVariantIds().isEmpty());
        assertNotEquals(checksum, loader.checksum());

        // Publishing MD again with id 1 leaves the state version at 2.
        fetch(MD, () -> !fetching.get());
        assertEquals(Long.valueOf(2), app.manager.getStateVersion());

        // Unparseable metadata only changes the flags, here to all of them, while the config id
        // stays at 2.
        fetch("{", () -> calls.contains("flags " + EnumSet.allOf(Apptimize.ApptimizeMetadataStateFlags.class)));
        assertEquals(2, app.manager.getCurrentState().getSessionRecord().getConfig().getId());
    }

    @Test
    public void anUnchangedRefreshIsHeardLoadingAndKeepsTheEvaluation() throws Exception {
        String loading = "flags [AVAILABLE, REFRESHING, UP_TO_DATE]";
        TestApp.await(() -> !fetching.get());
        // refreshAll(true) with unchanged metadata must report REFRESHING, then return to
        // AVAILABLE and UP_TO_DATE, keeping the test infos and enrollment metadata as they were.
        app.manager.refreshAll(true);
        TestApp.await(() -> calls.contains(loading) && calls.lastIndexOf("flags [AVAILABLE, UP_TO_DATE]") > calls.indexOf(loading));
        assertEquals(Set.of("T7"), app.manager.getTestInfos().keySet());
        assertEquals(Set.of(7L), app.manager.getEnrollmentMetadata().keySet());
    }

    @Test
    public void previewConfigOverridesTheMetadataUntilTheBaselineIsRestored() throws Exception {
        // reportSuccess applies a preview config directly: the listener hears a cached change with
        // no entries, and the hotfix banner disappears while the override is active.
        loader.reportSuccess(ExperimentConfig.fromJson(new JSONObject("{\"id\":1,\"values\":{\"color\":[{\"value\":\"red\"}]}}"), null));
        TestApp.await(() -> calls.contains("changed true []"));
        assertEquals("red", value("color"));
        assertTrue(loader.isOverrideActive());
        assertNull(value("banner"));
        // The wait is on the resolved color, which returns to green once the baseline is back.
        loader.restoreBaseline();
        TestApp.await(() -> "green".equals(value("color")));
        assertFalse(loader.isOverrideActive());
    }
}
