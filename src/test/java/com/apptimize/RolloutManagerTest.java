/*
 * Checks how RolloutManager picks a rollout level from the app key, the eligibility check and the
 * feature-flag override. The helper level initializes the manager again for each case and maps
 * getState onto RolloutLevel by ordinal, so the state integer must stay aligned with the enum's
 * declaration order. The override is a static field, so tearDown returns it to UNSET to keep later
 * tests on the key and eligibility path.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RolloutManagerTest {
    private static final String LAST_KEY = "0f8b2c9e-5d1a-4c3b-9e7f-2a6d8fffffff";

    @After
    public void tearDown() {
        FeatureFlags.rolloutLevelOverride = RolloutLevel.UNSET;
    }

    private static RolloutLevel level(String appKey, boolean active, boolean visible) {
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), appKey, new EligibilityCheck() {
            public boolean isActive() {
                return active;
            }

            public boolean isVisible() {
                return visible;
            }
        });
        return RolloutLevel.values()[RolloutManager.getState()];
    }

    @Test
    public void setupPutsTheAppInTheRollout() throws Exception {
        TestApp app = TestApp.start(TestApp.METADATA);
        app.stop();
        // A full start through TestApp leaves the manager active and not restricted, even after
        // stop.
        assertTrue(RolloutManager.isActive());
        assertFalse(RolloutManager.isRestricted());
    }

    @Test
    public void theAppKeyAndTheEligibilityDecideTheLevel() {
        // When the check is not active, TestApp's key reaches ENABLED but LAST_KEY does not, so
        // the key decides; an active check lifts LAST_KEY to ENABLED. Visible false gives DEFAULT
        // for either active value, and so does a key that is not a UUID.
        assertEquals(RolloutLevel.ENABLED, level(TestApp.APP_KEY, false, true));
        assertEquals(RolloutLevel.NOT_ENABLED, level(LAST_KEY, false, true));
        assertFalse(RolloutManager.isActive());
        assertEquals(RolloutLevel.DEFAULT, level(TestApp.APP_KEY, false, false));
        assertEquals(RolloutLevel.ENABLED, level(LAST_KEY, true, true));
        assertEquals(RolloutLevel.DEFAULT, level(TestApp.APP_KEY, true, false));
        assertEquals(RolloutLevel.DEFAULT, level("not a uuid", false, true));
    }

    @Test
    public void theFlagOverrideWinsOverTheBuckets() {
        // RESTRICTED from the flag beats a key and check that would otherwise give ENABLED;
        // further down, FULLY_ENABLED beats visible false, which would otherwise give DEFAULT.
        FeatureFlags.rolloutLevelOverride = RolloutLevel.RESTRICTED;
        assertEquals(RolloutLevel.RESTRICTED, level(TestApp.APP_KEY, false, true));
        assertTrue(RolloutManager.isRestricted());
        assertFalse(RolloutManager.isActive());
        FeatureFlags.rolloutLevelOverride = RolloutLevel.FULLY_ENABLED;
        assertEquals(RolloutLevel.FULLY_ENABLED, level(LAST_KEY, true, false));
        assertTrue(RolloutManager.isFullyEnabled());
        assertTrue(RolloutManager.isActive());
    }
}
