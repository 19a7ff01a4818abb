/*
 * A holder that cannot be instantiated, for one static int counter, failureCountdown, which starts
 * at 0.
 */
package com.apptimize;

final class PackageInfoFailures {
    static int failureCountdown;

    private PackageInfoFailures() {
    }
}
