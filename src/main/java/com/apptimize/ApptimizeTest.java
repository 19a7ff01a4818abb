package com.apptimize;

// A code-block test: one public no-argument method per variant name, plus the baseline
public abstract class ApptimizeTest {
    /**
     * Runs when the user has no variant, or before setup.
     */
    public abstract void baseline();
}
