/*
 * Drives ExperimentManager2, started on ParticipationTest's metadata, through user settings,
 * attributes, user ids and enrollment. Settings live in sections named by KeyRegistry keys; a
 * change in a section leads to a new evaluation whose end is seen through the processed listener,
 * and the enrollments section is the exception. info reads the current test info for the test
 * named Color, so each call sees the latest enrollment and bucket. ParticipationTest.flush is
 * called before each final count of notices.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    private TestApp app;
    private ExperimentManager2 m;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start(ParticipationTest.METADATA);
        m = app.manager;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private ApptimizeTestInfo info() {
        return m.getTestInfos().get("Color");
    }

    @Test
    public void settingsAreKeptPerSectionAndAttributesReachTheEvaluation() throws Exception {
        // The same key theme holds dark in USER_SETTINGS and true in USER_FLAGS, each kept on its
        // own.
        m.setSetting(KeyRegistry.USER_SETTINGS, "theme", "dark");
        m.applySettings(KeyRegistry.USER_FLAGS, Collections.<String, Object>singletonMap("theme", true));
        m.updateAttributes(Collections.<String, Object>singletonMap("plan", "pro"));
        assertEquals("dark", m.getSetting(KeyRegistry.USER_SETTINGS, "theme"));
        assertEquals(true, m.getSetting(KeyRegistry.USER_FLAGS, "theme"));
        assertEquals(Collections.singletonMap("theme", "dark"), m.getSettingsMap(KeyRegistry.USER_SETTINGS));
        assertEquals(Collections.singletonMap("plan", "pro"), m.getAttributes());
        // The attribute set through updateAttributes is visible both to AttributeValueLoader and
        // to a newly created evaluation context.
        assertEquals("pro", new AttributeValueLoader("plan").load());
        assertEquals("pro", m.createContext().getAttributes().get("plan"));
        // Setting null clears theme in USER_SETTINGS only; the USER_FLAGS value stays true.
        m.setSetting(KeyRegistry.USER_SETTINGS, "theme", null);
        assertNull(m.getSetting(KeyRegistry.USER_SETTINGS, "theme"));
        assertEquals(true, m.getSetting(KeyRegistry.USER_FLAGS, "theme"));
    }

    @Test
    public void aChangedSectionIsEvaluatedAgainExceptTheEnrollmentBookkeeping() throws Exception {
        List<String> processed = new CopyOnWriteArrayList<>();
        m.addExperimentsProcessedListener(() -> processed.add("processed"));
        // Refreshing USER_STATE causes one evaluation; the wait, the sleep and the flush let any
        // notice from startup arrive too before the list is cleared, so the count below covers
        // only the two changes that follow.
        m.refreshSettings(Arrays.asList(KeyRegistry.USER_STATE));
        TestApp.await(() -> !processed.isEmpty());
        Thread.sleep(300); // the start's own notice may come first: let this one arrive too
        ParticipationTest.flush();
        processed.clear();
        // Together the two changes must yield exactly one notice: the USER_SETTINGS change causes
        // a new evaluation, and the ENROLLMENTS change adds none of its own.
        m.applySettings(KeyRegistry.ENROLLMENTS, Collections.<String, Object>singletonMap("x", 1));
        m.setSetting(KeyRegistry.USER_SETTINGS, "theme", "dark");
        TestApp.await(() -> !processed.isEmpty());
        ParticipationTest.flush();
        assertEquals(1, processed.size());
    }

    @Test
    public void aSectionReportsAChangeOnlyWhenItChangedOrWasMarkedDirty() {
        ConfigStore store = new ConfigStore();
        // update reports a change only when the content differs: the first k=1 does, a repeat does
        // not, and null on an unchanged section does not. markDirty makes the next update report a
        // change once, even with null; then k set to null counts as a change and leaves k unset.
        assertTrue(store.update(KeyRegistry.USER_STATE, Collections.<String, Object>singletonMap("k", 1)));
        assertFalse(store.update(KeyRegistry.USER_STATE, Collections.<String, Object>singletonMap("k", 1)));
        assertFalse(store.update(KeyRegistry.USER_SETTINGS, null));
        store.markDirty(KeyRegistry.USER_STATE);
        assertTrue(store.update(KeyRegistry.USER_STATE, null));
        assertFalse(store.update(KeyRegistry.USER_STATE, null));
        assertTrue(store.update(KeyRegistry.USER_STATE, Collections.<String, Object>singletonMap("k", null)));
        assertNull(store.get(KeyRegistry.USER_STATE, "k"));
    }

    @Test
    public void aNewUserIdUnenrolsWithItsReasonAndIsBucketedAgain() throws Exception {
        List<String> changes = new CopyOnWriteArrayList<>();
        m.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                changes.add(info.getEnrolledVariantName() + " " + reason);
            }
        });
        String v = info().getEnrolledVariantName();
        int bucket = info().bucket;
        // Setting the current id again is not expected to unenroll; switching to alice unenrolls
        // with CUSTOMER_USER_ID_CHANGED and moves the test to a new bucket, and the final count
        // shows that reason reported once.
        m.setUserId(m.getUserId());
        m.setUserId("alice");
        // StringLoader returns the new user id straight after setUserId, with no wait.
        assertEquals("alice", new StringLoader().load());
        TestApp.await(() -> !changes.isEmpty() && info().bucket != bucket);
        assertEquals(v + " CUSTOMER_USER_ID_CHANGED", changes.get(0));
        ParticipationTest.flush();
        assertEquals(1, changes.stream().filter(c -> c.endsWith("CUSTOMER_USER_ID_CHANGED")).count());
    }

    @Test
    public void aNewUserIdOfAnotherVariantIsUnenrolledAndEnrolledOnce() throws Exception {
        m.setUserId("alice");
        // With this metadata alice lands in blue and bob in green, so switching ids gives exactly
        // one unenrollment from blue, then one enrollment in green, in that order.
        TestApp.await(() -> "blue".equals(info().getEnrolledVariantName()));
        List<String> changes = new CopyOnWriteArrayList<>();
        m.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                changes.add("in " + info.getEnrolledVariantName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                changes.add("out " + info.getEnrolledVariantName() + " " + reason);
            }
        });
        m.setUserId("bob");
        TestApp.await(() -> changes.size() >= 2);
        Thread.sleep(300);
        ParticipationTest.flush();
        assertEquals(Arrays.asList("out blue CUSTOMER_USER_ID_CHANGED", "in green"), changes);
    }

    @Test
    public void theFirstEnrollmentDateIsKeptAndTheTestCountsAsInAudience() throws Exception {
        // The test waits until the enrollment date is set, and it still counts as not
        // participated.
        TestApp.await(() -> info().testEnrolledDate != null);
        Date first = info().testEnrolledDate;
        assertFalse(info().userHasParticipated());
        // A BucketingStore fed the current state records test 7's first enrollment date in
        // milliseconds; isInAudience is true for test 7 with 0 but false with -1, and false for
        // test 8.
        BucketingStore store = new BucketingStore(RuntimeEnvironment.getApplication());
        store.update(m.getCurrentState());
        assertEquals(first.getTime(), (long) store.getEnrollmentDates().get(7L));
        assertTrue(store.isInAudience(7, 0));
        assertFalse(store.isInAudience(7, -1));
        assertFalse(store.isInAudience(8, 0));
    }
}
