/*
 * Reduces three state enums to booleans, each of which is true only for one specific constant.
 */
package com.apptimize;

class ConfigFlags {
    final boolean active;
    final boolean enabled;
    final boolean sampled;

    public ConfigFlags(SamplingState sampling, EnablingState enabling, ActivityState activity) {
        this.sampled = sampling == SamplingState.SAMPLED;
        this.enabled = enabling == EnablingState.ENABLED;
        this.active = activity == ActivityState.ACTIVE;
    }

    /**
     * All three flags come out false: not sampled, disabled and inactive.
     */
    public static ConfigFlags createDefault() {
        return new ConfigFlags(SamplingState.NOT_SAMPLED, EnablingState.DISABLED, ActivityState.INACTIVE);
    }
}
