/*
 * Fixed snapshot of one test's enrollment, the type the test listener interfaces receive. It is
 * built only inside the package, and only the test name, the enrolled variant name and the
 * participation flag are public.
 */
package com.apptimize;

import java.util.Date;

// Enrollment info of one test for this user
public class ApptimizeTestInfo {
    final String testName;
    final long variantId;
    final String variantCode;
    final String variantName;
    /**
     * Boxed, so unlike variantId it can be null.
     */
    final Long testId;
    final Date testStartedDate;
    final Date testEnrolledDate;
    final boolean participated;
    final int cycle;
    final int bucket;
    /**
     * Count given at construction; nothing here changes it.
     */
    final int eventsNotSent;
    final String userId;
    final String appKey;

    ApptimizeTestInfo(String testName, long variantId, String variantCode, String variantName, Long testId,
                      Date testStartedDate, Date testEnrolledDate, boolean participated, int cycle, int bucket,
                      int eventsNotSent, String userId, String appKey) {
        this.testName = testName;
        this.variantId = variantId;
        this.variantCode = variantCode;
        this.variantName = variantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participated = participated;
        this.cycle = cycle;
        this.bucket = bucket;
        this.eventsNotSent = eventsNotSent;
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
