/*
 * Checks device pairing against a stub server started for each test. The startup check confirms a
 * code only when the server has paired that same code. Manifest properties decide before the
 * options and can skip pairing. A started app opens the preview channel and posts screenshots.
 * pairing() builds a DevicePairing that points at the stub's pairing path and reads the shared
 * manifest properties.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Properties;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Handed to each pairing; tests set and clear entries before building one.
     */
    private final Properties manifest = new Properties();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DevicePairing pairing(ApptimizeOptions options) {
        return new DevicePairing(context, new ApptimizeConfig(options, new UserIdentity(null, "device"), "1.0", true),
                "device", "1.0", TestApp.APP_KEY, new ClientSettings(server.url() + "pairing"), options, manifest);
    }

    @Test
    public void thePairingCheckAsksTheServerWhetherTheCodeIsPaired() {
        DevicePairing pairing = new DevicePairing(context, null, "device", "1.0", TestApp.APP_KEY,
                new ClientSettings(server.url() + "pairing"), false, true);
        // The server pairs 1234, so code 5678 stays unconfirmed and 1234 is confirmed.
        server.pair("1234");
        pairing.pairingCode.set("5678");
        new StartupTask(pairing).run();
        assertFalse(pairing.pairingConfirmed.get());
        pairing.pairingCode.set("1234");
        new StartupTask(pairing).run();
        assertTrue(pairing.pairingConfirmed.get());
    }

    @Test
    public void theManifestDecidesBeforeTheOptionsAndCanSkipPairing() {
        // With the manifest disabling pairing, the pairing is neither enabled nor paired, whatever
        // the default options say.
        manifest.setProperty("devicePairingEnabled", "false");
        DevicePairing off = pairing(new ApptimizeOptions());
        assertFalse(off.isEnabled() || off.isPaired());
        manifest.clear();
        assertFalse(pairing(new ApptimizeOptions().setDevicePairingEnabled(false)).isEnabled());
        manifest.setProperty("devicePairingEnabled", "true");
        // The manifest enables pairing and skips it, so options that disable pairing are
        // overridden and checkPairing returns true.
        manifest.setProperty("skipDevicePairing", "true");
        DevicePairing skipped = pairing(new ApptimizeOptions().setDevicePairingEnabled(false));
        assertTrue(skipped.isEnabled() && skipped.checkPairing());
    }

    @Test
    public void aDevicePairedAtStartOpensThePreviewChannelInTheForeground() throws Exception {
        TestApp app = TestApp.start(TestApp.METADATA); // not debuggable: a production install counts as paired
        try {
            Robolectric.buildActivity(Activity.class).setup();
            // The activity brings the app to the foreground; await polls until the reporter is
            // ready.
            TestApp.await(LogSink.reporter::isReady);
        } finally {
            app.stop();
        }
    }

    @Test
    public void aScreenshotIsPostedToThePreviewServer() throws Exception {
        TestApp app = TestApp.start(TestApp.METADATA);
        try {
            ScreenshotUploader uploader = new VariantManager(null, null, null, null).getUploader();
            // Makes the screenshot visible with 2x2 bounds that match the bitmap, so the task has
            // something to send.
            uploader.screenshotSettings.visible = true;
            uploader.screenshotSettings.bounds = new Rect(0, 0, 2, 2);
            new ScreenshotUploadTask(uploader, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), new JSONArray()).run();
            // One post moves the sequence to 1, and the server sees a body with an image field.
            assertEquals(1, uploader.sequence);
            assertTrue(app.server.uploads().stream().anyMatch(u -> u.contains("\"image\"")));
        } finally {
            app.stop();
        }
    }
}
