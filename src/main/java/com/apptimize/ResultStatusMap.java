/*
 * Gives each RequestStatus a fixed case number from 1 to 4, indexed by ordinal, so that switch
 * code can branch on small constants. Slots for statuses not listed stay 0.
 */
package com.apptimize;

// ordinal lookup table for switches over RequestStatus
class ResultStatusMap {
    static final int[] ordinals = new int[RequestStatus.values().length];

    static {
        try {
            // Each entry catches NoSuchFieldError on its own, so a missing constant leaves only
            // its own slot at 0.
            ordinals[RequestStatus.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[RequestStatus.CANCELLED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[RequestStatus.ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            ordinals[RequestStatus.FAILURE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

    }
}
