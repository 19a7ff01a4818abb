package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Persists first-enrollment dates and participation per test
class BucketingStore {
    private static final String DATE = "date.";
    private static final String PARTICIPATED = "participated.";

    private final SharedPreferences prefs;
    private Set<Long> activeTestIds = new HashSet<>();

    BucketingStore(Context context) {
        this.prefs = context.getSharedPreferences("apptimize_bucketing", Context.MODE_PRIVATE);
    }

    synchronized void update(EventRecord record) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        for (Event event : record.getTests(record.getEnrollment())) {
            // Only the first enrollment date is kept; later updates never overwrite it.
            if (!prefs.contains(DATE + event.getTestId())) {
                editor.putLong(DATE + event.getTestId(), now);
            }
        }
        // Replaced as a whole, so a test missing from the record stops counting as in the
        // audience.
        activeTestIds = new HashSet<>(record.getVariantIds());
        editor.apply();
    }

    // The test ran for this user, or a variable of it was read; false when it was marked already
    synchronized boolean markParticipated(long testId) {
        // The check and the write run under the same lock, so only one caller gets true.
        if (getParticipation(testId)) {
            return false;
        }
        prefs.edit().putBoolean(PARTICIPATED + testId, true).apply();
        return true;
    }

    // The test is active for this user through its bucket rather than an override
    synchronized boolean isInAudience(long testId, int bucket) {
        // A negative bucket gives false even for an active test.
        return bucket >= 0 && activeTestIds.contains(testId);
    }

    /**
     * Reads the preferences directly, without the lock.
     */
    Map<Long, Long> getEnrollmentDates() {
        Map<Long, Long> dates = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(DATE)) {
                // Keys are "date." followed by the test id; "date.42" maps test 42 to its stored
                // milliseconds.
                dates.put(Long.valueOf(entry.getKey().substring(DATE.length())), (Long) entry.getValue());
            }
        }
        return dates;
    }

    boolean getParticipation(Long testId) {
        return prefs.getBoolean(PARTICIPATED + testId, false);
    }
}
