/*
 * Covers the pieces beneath evaluation: Distributor choosing a variant from a bucket, Splitter
 * assigning users to buckets, SessionState persisting through a DataStore, and MetricStore
 * tracking metrics and uploaded snapshots. test parses an EnrollmentState from inline JSON, and
 * pick wraps it in a TEST node with a given bucket, returning the chosen variant id or -1.
 * metricStore builds a MetricStore over the primary CacheDatabase with a single-thread executor.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvaluationRulesTest {
    private static EnrollmentState test(String json) throws JSONException {
        // Single quotes are swapped for double quotes so the JSON can be written inline in Java
        // strings.
        return EnrollmentState.fromJson(new JSONObject(json.replace('\'', '"')), null);
    }

    private static long pick(Distributor d, EnrollmentState test, int bucket) {
        CollectingVisitor.Node node = new CollectingVisitor.Node().set(CollectingVisitor.Node.TEST, test, null, null, null);
        node.bucket = bucket;
        // -1 means no variant passed; d.chosen is read only when pass returns true.
        return d.pass(node) ? d.chosen.id : -1;
    }

    @Test
    public void theVariantWhoseShareCoversTheBucketIsChosenAndAForcedOneWins() throws Exception {
        EnrollmentState t = test("{'id':7,'variants':[{'id':70,'percent':30},{'id':71,'percent':30}]}");
        Distributor d = new Distributor();
        d.variantFilter = new VariantFilter(new HashSet<Long>());
        // Percents are compared against the bucket scaled by 100: variant 70 covers 0 to 2999, 71
        // covers 3000 to 5999, and 6000 falls past both. A bucket of 15999 also lands on 71, just
        // as 5999 does.
        assertEquals(70, pick(d, t, 2999));
        assertEquals(71, pick(d, t, 3000));
        assertEquals(71, pick(d, t, 15999));
        assertEquals(-1, pick(d, t, 6000));
        d.variantFilter.forced.add(71L);
        // A forced variant wins whatever the bucket. A forced id that is not in the test yields no
        // choice, even at bucket 0.
        assertEquals(71, pick(d, t, 0));
        d.variantFilter.forced.remove(71L);
        d.variantFilter.forced.add(99L);
        assertEquals(-1, pick(d, t, 0));
    }

    @Test
    public void usersSplitEvenlyAndEachTestSplitsThemAnew() throws Exception {
        EnrollmentState t7 = test("{'id':7}");
        EnrollmentState t8 = test("{'id':8}");
        int low = 0;
        int same = 0;
        for (int i = 0; i < 2000; i++) {
            // Each user gets a fresh Splitter, and the bucket must be the same across instances
            // for the same key, user and test.
            Splitter s = new Splitter(TestApp.APP_KEY, "user" + i, null);
            int bucket = s.bucketFor(t7);
            assertEquals(bucket, new Splitter(TestApp.APP_KEY, "user" + i, null).bucketFor(t7));
            low += bucket % 10000 < 5000 ? 1 : 0;
            same += (bucket % 10000 < 5000) == (s.bucketFor(t8) % 10000 < 5000) ? 1 : 0;
        }
        // About half of the 2000 users should fall in the lower half of buckets. same counts users
        // who land on the same side for tests 7 and 8, which also sits near half when each test
        // splits users independently. The band from 900 to 1100 allows for hashing noise.
        assertTrue(low + "", low > 900 && low < 1100);
        assertTrue(same + "", same > 900 && same < 1100);
    }

    @Test
    public void theSessionRecordIsWrittenThroughAndReadBack() throws Exception {
        String[] stored = {null};
        DataStore store = new DataStore() {
            public DatabaseProvider getDatabase() {
                return null;
            }

            public String load() {
                return stored[0];
            }

            public void save(String value) {
                stored[0] = value;
            }
        };
        ExperimentConfig md = ExperimentConfig.fromJson(new JSONObject(EvaluationTest.MD), null);
        // One SessionState writes with false and a second one reads with true, so the record must
        // survive through the stored string alone.
        new SessionState(store, null, false).setSession(new SessionRecord("d", "url", "", "1", "35", md, Set.of(70L), "", true));
        SessionRecord back = new SessionState(store, null, true).getSession();
        assertEquals(1, back.getConfig().getId());
        assertEquals(2, ((ExperimentConfig) back.getConfig()).tests.size());
        assertEquals(Set.of(70L), back.getEnrolledTestIds());
        assertEquals(new SessionRecord("d", "url", "", "1", "35", md, Set.of(70L), "", true).getDescriptor(), back.getDescriptor());
        // Unparseable stored text reads back as a null session instead of throwing.
        stored[0] = "{";
        assertNull(new SessionState(store, null, true).getSession());
    }

    private static MetricStore metricStore() {
        ApptimizeConfig config = new ApptimizeConfig(new ApptimizeOptions(), new UserIdentity(null, "i"), "1", true);
        // A one-thread executor with an unbounded queue runs the database tasks in the order they
        // were submitted.
        return new MetricStore(CacheDatabase.storeFor(RuntimeEnvironment.getApplication(), StoreType.PRIMARY,
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())), config);
    }

    private static ResultEntry entry(long id) throws JSONException {
        return new ResultEntry(test("{'id':" + id + "}"));
    }

    @Test
    public void metricsAccumulateOnTheRunningEntriesAndEveryChangeIsANewVersion() throws Exception {
        MetricStore m = metricStore();
        ResultEntry a = entry(7);
        ResultEntry b = entry(8);
        // Map.of is immutable, so a HashMap copy is passed as the running entries.
        m.replaceEntries(new HashMap<>(Map.of(7L, a, 8L, b)), new ArrayList<ResultEntry>());
        long version = m.getSnapshot().getVersion();
        m.addToMetric("revenue", 2);
        m.addToMetric("revenue", 3.5);
        m.setMetric("level", 4);
        m.setMetric("level", 1);
        // addToMetric sums (2 + 3.5 = 5.5) while setMetric overwrites (4, then 1), both stored as
        // doubles, and every running entry gets the same values. Each of the four calls raises the
        // version by one.
        assertEquals(Map.of("revenue", 5.5, "level", 1.0), a.metrics);
        assertEquals(a.metrics, b.metrics);
        assertEquals(version + 4, m.getSnapshot().getVersion());
        long id = m.getSnapshotId();
        // Once entry 8 is deleted, only entry 7 keeps accumulating: 5.5 + 1 = 6.5, against b's
        // 5.5, and the snapshot id changes.
        m.deleteEntry(8);
        m.addToMetric("revenue", 1);
        assertEquals(6.5, a.metrics.get("revenue"), 0);
        assertEquals(5.5, b.metrics.get("revenue"), 0);
        assertNotEquals(id, m.getSnapshotId());
        // After disable, setMetric changes no entry. Across the delete, add, disable and set
        // calls, the version rose by only two.
        m.disable();
        m.setMetric("level", 9);
        assertEquals(1.0, a.metrics.get("level"), 0);
        assertEquals(version + 6, m.getSnapshot().getVersion());
    }

    @Test
    public void anUploadedSnapshotDropsTheFinishedEntriesItHeld() throws Exception {
        MetricStore m = metricStore();
        m.replaceEntries(null, new ArrayList<>(List.of(entry(7), entry(8))));
        long version = m.getSnapshot().getVersion();
        // The uploaded snapshot held entry 7 at the current version, so 7 is dropped and 8 is
        // kept. lastVersion records the uploaded version while the live version moves past it.
        m.applySnapshot(new ResultsV3(new HashMap<Long, ResultEntry>(), List.of(entry(7)), version));
        assertEquals(1, m.getSnapshot().getEntries().size());
        assertEquals(8, m.getSnapshot().getEntries().get(0).experiment.id);
        assertEquals(version, m.getLastVersion());
        assertTrue(m.getSnapshot().getVersion() > m.getLastVersion());
        // Repeating with entry 8 at the same, now stale, version removes nothing, and a version of
        // -1 is rejected with IllegalStateException.
        m.applySnapshot(new ResultsV3(new HashMap<Long, ResultEntry>(), List.of(entry(8)), version));
        assertEquals(1, m.getSnapshot().getEntries().size());
        assertThrows(IllegalStateException.class, () -> m.applySnapshot(new ResultsV3(new HashMap<Long, ResultEntry>(), List.of(entry(8)), -1)));
    }
}
