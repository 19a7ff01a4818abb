/*
 * Immutable snapshot of one evaluation: chosen variants, forced overrides, test ids by key,
 * enrolled test ids, keys and experiment records. It also holds the Event objects for the enrolled
 * tests, copied from the session's ExperimentConfig at construction. toJson serializes all of it,
 * and migrate compares the Event lists of two snapshots to tell a listener which tests ended,
 * changed variant or began.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The result of one evaluation for this user.
final class EventRecord {
    private final SessionRecord session;
    private final Map<String, Variant> variants;
    private final Map<String, Variant> overrides;
    private final Map<String, Long> testIdsByKey;
    private final Set<Long> testIds;
    private final Set<String> keys;
    private final List<ExperimentRecord> records;
    /**
     * Filled once in the constructor and not changed afterwards; stays empty when the session
     * config is not an ExperimentConfig.
     */
    private final List<Event> tests = new ArrayList<>();

    EventRecord(SessionRecord session, Map<String, Variant> variants, Map<String, Variant> overrides, Map<String, Long> testIdsByKey, Set<Long> testIds, Set<String> keys, List<ExperimentRecord> records) {
        this.session = session;
        // The unmodifiable wrappers do not copy, so later changes the caller makes to these
        // collections still show through the views.
        this.variants = Collections.unmodifiableMap(variants);
        this.overrides = Collections.unmodifiableMap(overrides);
        this.testIdsByKey = Collections.unmodifiableMap(testIdsByKey);
        this.testIds = Collections.unmodifiableSet(testIds);
        this.keys = Collections.unmodifiableSet(keys);
        this.records = Collections.unmodifiableList(records);
        // the assignments as they are now; a later evaluation replaces the config's
        if (session.getConfig() instanceof ExperimentConfig) {
            // A test id with no assignment in the config is skipped, so tests may hold fewer
            // entries than testIds.
            for (Long id : testIds) {
                Event test = ((ExperimentConfig) session.getConfig()).findTest(id);
                if (test != null) {
                    tests.add(test);
                }
            }
        }
    }

    SessionRecord getSessionRecord() {
        return session;
    }

    Map<String, Variant> getVariants() {
        return variants;
    }

    Map<String, Variant> getOverrides() {
        return overrides;
    }

    Map<String, Long> getTestIdsByKey() {
        return testIdsByKey;
    }

    Set<Long> getVariantIds() {
        return testIds;
    }

    Set<String> getKeys() {
        return keys;
    }

    List<ExperimentRecord> getExperimentRecords() {
        return records;
    }

    /**
     * Returns the same set as getVariantIds.
     */
    Set<Long> getEnrollment() {
        return testIds;
    }

    /**
     * Builds a new list of the snapshot's tests whose id is in ids, in snapshot order; an id with
     * no Event adds nothing.
     */
    Iterable<Event> getTests(Set<Long> ids) {
        List<Event> list = new ArrayList<>();
        for (Event test : tests) {
            if (ids.contains(test.getTestId())) {
                list.add(test);
            }
        }
        return list;
    }

    JSONObject toJson() throws JSONException {
        JSONObject values = new JSONObject();
        for (Map.Entry<String, Variant> e : variants.entrySet()) {
            values.put(e.getKey(), e.getValue().toJson());
        }
        JSONObject forced = new JSONObject();
        for (Map.Entry<String, Variant> e : overrides.entrySet()) {
            forced.put(e.getKey(), e.getValue().toJson());
        }
        JSONArray assigned = new JSONArray();
        for (Event test : tests) {
            assigned.put(test.toJson());
        }
        // testIdsByKey, testIds and keys go in through the org.json Map and Collection
        // constructors, while tests holds each Event's own JSON.
        return new JSONObject().put("session", session.toJson()).put("variants", values).put("overrides", forced)
                .put("testIdsByKey", new JSONObject(testIdsByKey)).put("testIds", new JSONArray(testIds))
                .put("keys", new JSONArray(keys)).put("records", ExperimentRecord.toJsonArray(records)).put("tests", assigned);
    }

    // reports the tests that left (or changed variant) and then the tests that entered
    static void migrate(EventRecord prior, EventRecord next, MigrationListener listener) {
        // A null snapshot counts as having no tests, so migrate(null, next, l) reports every test
        // in next as enrolled and migrate(prior, null, l) reports every test in prior as
        // unenrolled with EXPERIMENT_STOPPED.
        List<Event> before = prior == null ? Collections.<Event>emptyList() : prior.tests;
        List<Event> after = next == null ? Collections.<Event>emptyList() : next.tests;
        for (Event old : before) {
            Event now = find(after, old.getTestId());
            if (now == null) {
                listener.onUnenrolled(old, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (now.getVariantId() != old.getVariantId()) {
                // Example: test 5 on variant 10 before and on variant 11 after gives onUnenrolled
                // with VARIANT_CHANGED here and onEnrolled in the second loop.
                listener.onUnenrolled(old, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
            }
        }
        for (Event test : after) {
            Event old = find(before, test.getTestId());
            // A test with the same id and variant in both snapshots produces no callback in either
            // loop.
            if (old == null || old.getVariantId() != test.getVariantId()) {
                listener.onEnrolled(test);
            }
        }
    }

    /**
     * Linear search comparing test ids with equals; returns the first match or null.
     */
    private static Event find(List<Event> tests, Long testId) {
        for (Event test : tests) {
            if (test.getTestId().equals(testId)) {
                return test;
            }
        }
        return null;
    }
}
