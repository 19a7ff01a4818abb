/*
 * Receives one enrollment and whether the user participated in it.
 */
package com.apptimize;

interface EnrollmentCallback {
    void onEnrollment(ApptimizeTestInfo testInfo, boolean participated);
}
