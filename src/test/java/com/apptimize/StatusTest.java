/*
 * Tests the per-install status helpers and the logger. ApptimizeStatus keeps its first-launch,
 * version-update and debuggable answers in static fields, so relaunch nulls them by reflection,
 * which gives the effect of a new process while the stored data persists; setUp does this before
 * every test. The logger tests attach a monitor that records level and message, and check
 * Robolectric's captured logcat to see whether a consuming monitor keeps lines out of it. tearDown
 * detaches the monitor and resets the minimum level, because both are static.
 */
package com.apptimize;

import static com.apptimize.ApptimizeOptions.LogLevel.ERROR;
import static com.apptimize.ApptimizeOptions.LogLevel.VERBOSE;
import static com.apptimize.ApptimizeOptions.LogLevel.WARNING;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    private final Apptimize.LogMonitor monitor = (level, tag, message, tr) -> seen.add(level + " " + message);

    @Before
    public void setUp() throws Exception {
        Logger.setMinimumLevel(VERBOSE);
        relaunch();
    }

    @After
    public void tearDown() {
        Logger.setLogMonitor(null, false);
        Logger.setMinimumLevel(VERBOSE);
    }

    // The status caches last one process; a new launch starts them empty
    private static void relaunch() throws Exception {
        // These names must match the static fields of ApptimizeStatus exactly; if one is renamed,
        // getDeclaredField throws NoSuchFieldException.
        for (String name : asList("isFirstLaunch", "versionUpdated", "debuggable")) {
            Field f = ApptimizeStatus.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void firstLaunchAndVersionChangeAreToldOncePerVersion() throws Exception {
        // A fresh install reports both a first launch and a version change; after a relaunch it
        // reports neither, and setting versionName to 2.0 brings back only the version change.
        assertTrue(ApptimizeStatus.checkFirstLaunch(app, null));
        assertTrue(ApptimizeStatus.isVersionUpdated(app, null));
        relaunch();
        assertFalse(ApptimizeStatus.checkFirstLaunch(app, null));
        assertFalse(ApptimizeStatus.isVersionUpdated(app, null));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        relaunch();
        assertTrue(ApptimizeStatus.isVersionUpdated(app, null));
        assertFalse(ApptimizeStatus.checkFirstLaunch(app, null));
    }

    @Test
    public void installIdIsCreatedOnceAndKept() {
        String id = ApptimizeStatus.getStoredInstallId(app, null);
        // fromString throws IllegalArgumentException unless the stored id is a well-formed UUID.
        UUID.fromString(id);
        assertEquals(id, ApptimizeStatus.getStoredInstallId(app, null));
    }

    @Test
    public void aDebuggableBuildIsNoProductionInstall() {
        // Setting FLAG_DEBUGGABLE on the application info is enough for isDebuggable to be true,
        // and such a build then does not count as a production install.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(ApptimizeStatus.isDebuggable(app, null));
        assertFalse(ApptimizeStatus.isProductionInstall(app, null));
    }

    @Test
    public void serviceProcessIsTheDeclaredOneOrBlank() {
        ServiceInfo service = new ServiceInfo();
        service.name = ApptimizeService.class.getName();
        service.packageName = app.getPackageName();
        service.processName = app.getPackageName() + ":shared";
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        // The process name is taken from the registered service entry; for a service name that the
        // package manager does not know, the result is an empty string.
        assertEquals(service.processName, ApptimizeStatus.getServiceProcessName(app, service.name));
        assertEquals("", ApptimizeStatus.getServiceProcessName(app, "other.Service"));
    }

    @Test
    public void monitorSeesLevelsFromTheMinimumUpAndMayConsumeThem() {
        Logger.setLogMonitor(monitor, false);
        // With the minimum at WARNING, info line a is filtered out before it reaches the monitor
        // while b and c reach it, and a monitor that does not consume lets b go on to logcat.
        Logger.setMinimumLevel(WARNING);
        Logger.infoTagged("T", "a");
        Logger.warningTagged("T", "b");
        Logger.errorTaggedWithThrowable("T", "c", new Exception());
        assertEquals(asList("WARNING b", "ERROR c"), seen);
        assertTrue(logcat("b"));
        // Passing true makes the monitor consume lines, so d becomes the third monitor entry but
        // never reaches logcat.
        Logger.setLogMonitor(monitor, true);
        Logger.errorTagged("T", "d");
        assertEquals("ERROR d", seen.get(2));
        assertFalse(logcat("d"));
    }

    private static boolean logcat(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.endsWith(message));
    }

    @Test
    public void remoteDebugLoggingSendsEachLineOnceAtItsLevelOnlyWhenEnabled() {
        CacheManager markers = new CacheManager(app, new Telemetry(), true, true);
        Logger.setLogMonitor(monitor, true);
        // A fresh CacheManager has remote logging off, so log returns false and sends nothing to
        // the monitor.
        assertFalse(markers.log(ERROR, "T", "m"));
        markers.setEnabled(true);
        // Once logging is enabled, each LogLevel yields exactly one monitor entry at that same
        // level ending in the message, and log returns true.
        for (ApptimizeOptions.LogLevel level : ApptimizeOptions.LogLevel.values()) {
            seen.clear();
            assertTrue(markers.log(level, "T", "m"));
            assertEquals(1, seen.size());
            assertTrue(seen.get(0).startsWith(level + " ") && seen.get(0).endsWith("m"));
        }
    }
}
