package com.apptimize;

// Rollout tiers; the value is what is stored on disk, the fraction the share of app keys in the tier.
enum RolloutLevel {
    /**
     * Only ENABLED has a non-zero fraction.
     */
    UNSET(0), DEFAULT(0), NOT_ENABLED(0), ENABLED(1), FULLY_ENABLED(0), RESTRICTED(0);

    private final double fraction;

    RolloutLevel(double fraction) {
        this.fraction = fraction;
    }

    /**
     * The stored value is the ordinal. Reordering or inserting constants changes what stored
     * values mean.
     */
    int getValue() {
        return ordinal();
    }

    double getFraction() {
        return fraction;
    }
}
