package com.apptimize;

import android.content.Context;

// A debuggable build is active for the rollout; with developer mode on it is also visible
final class RolloutEligibility implements EligibilityCheck {
    private final Context context;
    private final ApptimizeConfig config;

    RolloutEligibility(Context context, ApptimizeConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public boolean isActive() {
        // The active check looks only at whether the build is debuggable.
        return ApptimizeStatus.isDebuggable(context, config);
    }

    @Override
    public boolean isVisible() {
        // Visibility depends only on the developer-mode option, not on the debuggable check.
        return !config.getOptions().isDeveloperModeDisabled();
    }
}
