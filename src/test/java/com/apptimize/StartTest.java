/*
 * Verifies that setup through TestApp creates an instance, marks the metadata AVAILABLE and keeps
 * the configured app key, and that a second setup with another key leaves the first instance in
 * place. tearDown shuts the manager, reporter and stub server down and clears the running instance
 * so that the next test can set up anew.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private TestApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void setupLoadsTheMetadataAndASecondSetupKeepsTheInstance() throws Exception {
        app = TestApp.start(TestApp.METADATA);
        Apptimize first = Apptimize.instance();
        assertNotNull(first);
        assertTrue(app.manager.getMetadataStateFlags().contains(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE));
        assertEquals(TestApp.APP_KEY, app.manager.getAppKey());

        Apptimize.setup(RuntimeEnvironment.getApplication(), "another-key");
        assertSame(first, Apptimize.instance());
    }
}
