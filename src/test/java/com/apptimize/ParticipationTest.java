/*
 * Drives a started app through one test with two even variants, a hotfix, an instant update and
 * two winner overrides. It checks which values findVariant serves, how forced enrollments replace
 * the assignment, when listeners and plugins fire, and what the info queries report. setUp
 * installs run, test-run and enrollment listeners that append to log and changes. Either variant
 * may be assigned, so each test reads it through variant() and derives the expected values for the
 * other case from it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticipationTest {
    /**
     * Single quotes become double quotes. Test 7 splits 50/50 between blue (70, size 12) and green
     * (71, size 14). Hotfix 90 sets promo on, override iu1 sets banner, and winners w1 and w2
     * point at variants 70 and 71.
     */
    static final String METADATA = ("{'id':1,'protocolVersion':3,'recipients':['results'],'plugins':['rec','off'],"
            + "'flags':{'beta':[],'gamma':[{}]},'values':{'color':[{'value':'gray'}],'promo':[{'value':'off'}]},"
            + "'tests':[{'id':7,'name':'Color','variants':["
            + "{'id':70,'name':'blue','percent':50,'values':{'color':{'value':'blue'},'size':{'value':'12'}}},"
            + "{'id':71,'name':'green','percent':50,'values':{'color':{'value':'green'},'size':{'value':'14'}}}]}],"
            + "'hotfixes':[{'id':90,'testId':7,'values':{'promo':{'value':'on'}}}],"
            + "'overrides':[{'id':'iu1','instantUpdateName':'Sale','values':{'banner':{'value':'sale'}}},"
            + "{'id':'w1','winner':true,'winnerTestName':'Color','records':[{'id':70}]},"
            + "{'id':'w2','winner':true,'winnerTestName':'Color','records':[{'id':71}]}]}").replace('\'', '"');

    private TestApp app;
    ExperimentManager2 m;
    /**
     * Thread-safe list that the test reads while other threads may still append.
     */
    final List<Object> log = new CopyOnWriteArrayList<>();
    // enrollment changes; the first evaluation's may come in late
    final List<String> changes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestApp.start(METADATA);
        m = app.manager;
        m.setExperimentRunListener((test, variant, first) -> log.add("run " + test + " " + variant + " " + first));
        m.setTestRunListener((info, first) -> log.add("testRun " + info.getEnrolledVariantName()));
        m.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                changes.add("in " + info.getEnrolledVariantName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                changes.add("out " + info.getEnrolledVariantName() + " " + reason);
            }
        });
    }

    @After
    public void tearDown() {
        app.stop();
    }

    String variant() {
        return m.getTestInfos().get("Color").getEnrolledVariantName();
    }

    // Lets the worker and then the main thread run what is queued
    static void flush() throws InterruptedException {
        TaskRunner.runAndWait(() -> { });
        TestApp.await(() -> true);
    }

    @Test
    public void findVariantServesTheUsersVariantTheHotfixAndTheInstantUpdate() throws Exception {
        m.addEventListener(new TimeListener() {
            public void onTimeSet(long testId) {
                log.add(testId);
            }

            public void onEvent(String name, ExperimentType type, Map<String, Object> params) {
            }
        });
        String v = variant();
        // Reading color counts as participation, so the time listener gets test id 7 and the test
        // is marked as participated.
        assertEquals(v, m.findVariant("color").getValue());
        assertEquals(Arrays.<Object>asList(7L), log);
        assertTrue(m.getTestInfos().get("Color").userHasParticipated());
        // banner comes from the instant update and promo from the hotfix; an unknown key gives
        // null.
        assertEquals("sale", m.findVariant("banner").getValue());
        assertEquals("on", m.findVariant("promo").getValue());
        assertNull(m.findVariant("none"));
        // size exists only in the variants, so its value follows the assignment; an unknown key
        // keeps the loader's default of -1.
        assertEquals(v.equals("blue") ? 12 : 14, (int) new IntLoader(-1, "size", null).load());
        assertEquals(-1, (int) new IntLoader(-1, "none", null).load());
        assertEquals(v, new ApptimizeVar<>("color", "gray").value());
        assertEquals(v.equals("blue") ? 12L : 14L, (long) new ApptimizeVar<>("size", 0L).value());
        m.shutdown();
        assertNull(m.findVariant("color"));
    }

    @Test
    public void forcedVariantsReplaceTheAssignmentUntilRemoved() throws Exception {
        String v = variant();
        String other = v.equals("blue") ? "green" : "blue";
        // The other variant's id from the metadata: 70 for blue, 71 for green.
        long otherId = other.equals("blue") ? 70 : 71;
        m.addEnrollment(otherId);
        TestApp.await(() -> changes.contains("in " + other));
        // Forcing the other variant reports an unenrollment with VARIANT_CHANGED followed by the
        // new enrollment.
        assertEquals(Arrays.asList("out " + v + " VARIANT_CHANGED", "in " + other), changes.subList(changes.size() - 2, changes.size()));
        assertEquals(other, variant());
        // The winner override for the forced variant appears among the instant updates, and only
        // the forced id is enrolled.
        assertTrue(m.getInstantUpdates().containsKey(other.equals("blue") ? "w1" : "w2"));
        assertEquals(Collections.singleton(otherId), m.getState().getEnrolledTestIds());
        // Removing, re-adding and clearing the forced enrollment each move findVariant between the
        // two values; clearing leaves no enrolled ids.
        m.removeEnrollment(otherId);
        TestApp.await(() -> v.equals(m.findVariant("color").getValue()));
        m.addEnrollment(otherId);
        TestApp.await(() -> other.equals(m.findVariant("color").getValue()));
        m.clearEnrollments();
        TestApp.await(() -> v.equals(m.findVariant("color").getValue()));
        assertTrue(m.getState().getEnrolledTestIds().isEmpty());
    }

    @Test
    public void activatingAnOverrideKeyRunsTheListenersOnceAndForwardsTheEnrollment() throws Exception {
        // Reaches the private subscribers list by reflection to add recorders. rec and off are
        // named in the metadata's plugins and other is not; off reports itself unavailable.
        Field field = ExperimentManager2.class.getDeclaredField("subscribers");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Plugin> plugins = (List<Plugin>) field.get(m);
        plugins.add(new Recorder("rec", true));
        plugins.add(new Recorder("off", false));
        plugins.add(new Recorder("other", true));
        m.activateByKey("color");
        flush();
        // color is a value of the test itself, not of an override, so activating it logs nothing.
        assertTrue(log.isEmpty());
        m.activateByKey("promo");
        TestApp.await(() -> log.size() == 4);
        String v = variant();
        // Only rec logs, twice, because track and trackArray both add its name; the run and
        // test-run listeners then fire with first set to true.
        assertEquals(Arrays.asList("rec", "rec", "run Color " + v + " true", "testRun " + v), log);
        m.activateByKey("promo");
        m.deactivate(7);
        flush();
        // A second activation and a deactivate of the test that has already run add nothing.
        assertEquals(4, log.size());
    }

    @Test
    public void deactivateRecordsARunOfAnActiveTestOnly() throws Exception {
        // Test 99 is not in the metadata, so nothing is logged; deactivating test 7 logs one run
        // and one test run.
        m.deactivate(99);
        flush();
        assertTrue(log.isEmpty());
        m.deactivate(7);
        TestApp.await(() -> log.size() == 2);
        assertEquals(Arrays.asList("run Color " + variant() + " true", "testRun " + variant()), log);
    }

    @Test
    public void aTestCountsAsParticipatedOnlyOnceItRuns() throws Exception {
        assertFalse(m.getTestInfos().get("Color").userHasParticipated());
        m.findVariant("none");
        // A lookup of an unknown key does not count as participating; deactivate does, and no wait
        // comes before the last check.
        assertFalse(m.getTestInfos().get("Color").userHasParticipated());
        m.deactivate(7);
        assertTrue(m.getTestInfos().get("Color").userHasParticipated());
    }

    @Test
    public void queriesDescribeTheTestsInstantUpdatesAndWinners() throws Exception {
        String v = variant();
        assertEquals(Collections.singleton(7L), m.getEnrollmentMetadata().keySet());
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> updates = new OptionsMapLoader(null).load();
        // The loader lists the instant update plus only the winner that matches the assigned
        // variant.
        assertEquals(new HashSet<>(Arrays.asList("iu1", v.equals("blue") ? "w1" : "w2")), updates.keySet());
        ApptimizeInstantUpdateOrWinnerInfo update = updates.get("iu1");
        assertEquals(InstantUpdateType.INSTANT_UPDATE, update.type);
        assertEquals("Sale", update.instantUpdateName);
        assertNull(update.winnerTestName);
        ApptimizeInstantUpdateOrWinnerInfo winner = updates.get(v.equals("blue") ? "w1" : "w2");
        assertEquals(InstantUpdateType.WINNER, winner.type);
        assertEquals("Color", winner.winnerTestName);
        assertNull(winner.instantUpdateName);
    }

    // Records what it is sent: its name for an event, the array for an array event
    final class Recorder implements Plugin {
        final String name;
        final boolean available;

        Recorder(String name, boolean available) {
            this.name = name;
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }

        public String getName() {
            return name;
        }

        public void track(String eventName, Map<String, String> properties) {
            log.add(name);
        }

        public void trackArray(String eventName, String[] eventArgs) {
            // The single entry starts with the test name and ends with the assigned variant's
            // name.
            assertTrue(eventArgs.length == 1 && eventArgs[0].startsWith("Color") && eventArgs[0].endsWith(variant()));
            log.add(name);
        }
    }
}
