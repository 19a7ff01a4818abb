/*
 * Entry point of the library. setup wires storage, crash markers, the cross-process transport,
 * event tracking, the experiment manager, activity tracking, reporting, pairing and view tracking
 * together, then publishes the result in running. Each static getter builds a loader per call and
 * returns what it loads. runTest checks its arguments through a loader, then asks the manager for
 * the user's variant and calls the test method of that name by reflection. setup is synchronized,
 * so a concurrent second call waits and then finds the instance.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();
    // Opaque guards, never set
    public static boolean lifecycleGuard;
    public static boolean controlFlag;
    public static boolean flowGuard;
    public static boolean isLoggingSymbolTrace;
    public static boolean debugMode;

    // The running instance; setup assigns it
    static volatile Apptimize running;

    final ExperimentManager2 experimentManager;
    /**
     * Set from connections.hub, which setup fills with a MessengerBroadcaster only inside the
     * declared service process.
     */
    final ProcessEventSink processSink;

    Apptimize(ExperimentManager2 experimentManager, ProcessEventSink processSink) {
        this.experimentManager = experimentManager;
        this.processSink = processSink;
    }

    /**
     * Same as the three-argument setup, with default options.
     */
    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    // Creates the library's parts and sets them going; a second call keeps the running instance
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        if (running != null) {
            Logger.warning(TAG, "Already set up");
            return;
        }
        // The application context is used from here on, so nothing set up below keeps hold of the
        // caller's context.
        Context app = context.getApplicationContext();
        // Done before any stored id is read.
        PreferenceStore.getInstance().initStorage(app);
        String installId = ApptimizeStatus.getStoredInstallId(app, null);
        String customerUserId = ApptimizeStatus.getStoredUserId(app);
        // Processes share their state through ApptimizeService when the app declares it; else this one owns it
        String serviceProcess = ApptimizeStatus.getServiceProcessName(app, ApptimizeService.class.getName());
        // mainProcess is true when no service is declared, in every process, or when this is the
        // main process.
        ApptimizeConfig config = new ApptimizeConfig(options, new UserIdentity(customerUserId, installId),
                ApptimizeStatus.getAppVersionName(app), serviceProcess.isEmpty() || ApptimizeStatus.isMainProcess(app));
        // Passed on, negated, as the manager's last argument.
        boolean firstLaunch = ApptimizeStatus.checkFirstLaunch(app, config);
        RolloutManager.initialize(app, appKey, new RolloutEligibility(app, config));

        // The hook engine goes in between crash markers; a crash marked last time keeps it out
        Telemetry telemetry = new Telemetry();
        CacheManager crashMarkers = new CacheManager(app, telemetry, true, options.getServerUrl() != null);
        // When the markers are not ready, DebugChecks.initialize is skipped entirely.
        if (crashMarkers.isReady()) {
            crashMarkers.writeCache(appKey);
            DebugChecks.initialize(app, telemetry, !options.isDeveloperModeDisabled(), appKey, null);
            crashMarkers.deleteCache();
        }
        // Runs whether or not the hook engine was set up.
        crashMarkers.flushPending(telemetry);

        ConnectionManager connections = new ConnectionManager();
        // With a declared service, every process sends through ServiceBridge and only the
        // service's own process also creates the hub; without one, DefaultEventSink is the
        // transport.
        if (!serviceProcess.isEmpty()) {
            if (serviceProcess.equals(ApptimizeStatus.getCurrentProcessName(app))) {
                connections.hub = new MessengerBroadcaster(connections, app, config);
            }
            ProxyBuilder.transport = new ServiceBridge(connections, app, config);
        } else {
            ProxyBuilder.transport = new DefaultEventSink(connections);
        }
        // Held in a local, so the listeners below keep this transport even if
        // ProxyBuilder.transport is assigned again.
        EventSink2 transport = ProxyBuilder.transport;

        String server = options.getServerUrl();
        // A value that starts with https becomes wss and one that starts with http becomes ws, and
        // preview is then appended with no separator added; null stays null.
        ServerUrls.defaultUrl = server == null ? null : server.replaceFirst("^http", "ws") + "preview";
        // One thread with an unbounded queue is shared by both stores, so their tasks run one at a
        // time in the order they were submitted.
        ThreadPoolExecutor storageExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        DataStore deviceStore = CacheDatabase.storeFor(app, StoreType.PRIMARY, storageExecutor);
        DataStore appStore = CacheDatabase.storeFor(app, StoreType.SECONDARY, storageExecutor);
        ConfigStore configStore = new ConfigStore();
        RequestSender sender = new RequestSender(config, appKey);
        EventTracker events = new EventTracker(deviceStore, configStore, telemetry,
                new PendingCounter(deviceStore, sender::scheduleSend), new SerialExecutor(telemetry.worker));
        LifecycleDetector detector = new LifecycleDetector((Application) app);
        ActivityTracker activities = new ActivityTracker(detector);
        EventDispatcher mainThread = new EventDispatcher();
        ImageLoader images = new ImageLoader(app, mainThread, ExecutorHolder.threadPool, new UiHandler(), config);
        JSONObject deviceInfo;
        try {
            deviceInfo = ApptimizeStatus.buildDeviceInfo(app, ApptimizeStatus.isDebuggable(app, config));
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "Cannot read the device info", e);
            deviceInfo = new JSONObject();
        }
        MetricStore metrics = new MetricStore(deviceStore, config);
        // Several parts are passed as null. The user id falls back to the install id when no
        // customer id is stored, and the last flag is false only on first launch.
        ExperimentManager2 manager = new ExperimentManager2(new SessionState(deviceStore, config, true), events,
                metrics, configStore, new FeatureFlagStore(), new AttributesSource(),
                new BucketingStore(app), null, null, null, null, null, new PropertyStore(deviceInfo), installId, appKey,
                customerUserId != null ? customerUserId : installId, null, null, deviceStore, appStore, images, sender, app,
                config, new RunningTests(), false, true, ApptimizeStatus.isVersionUpdated(app, config), !firstLaunch);
        manager.attachListener(activities);
        // In the background this process asks for the active role, whose holder saves and flushes the metrics;
        // in the foreground it gives the role back
        transport.setListener(metrics);
        // stop runs from updateState(false), and start runs from handleActivityShown when stopped
        // was true. handleActivityPrepared calls onActivityResumed, which this listener does not
        // override, so the first activity does not call start here.
        activities.addListener(new ForegroundStateListener() {
            @Override
            public void onBackgrounded() {
                transport.stop();
            }

            @Override
            public void onForegrounded(Activity activity) {
                transport.start();
            }
        });
        new ActivityLifecycleTimer(telemetry, activities);

        // The session id is passed as text, and the preview address is null when no server URL was
        // given.
        EventReporter reporter = new EventReporter(appKey, String.valueOf(telemetry.getSessionId()), ServerUrls.defaultUrl,
                installId, new UriRequestFactory(null), manager, manager, config, false, false, false);
        reporter.addListener(activities);
        // The pairing base is the server URL plus pairing, or null without a server URL.
        DevicePairing pairing = new DevicePairing(app, config, installId, config.getAppVersion(), appKey,
                new ClientSettings(server == null ? null : server + "pairing"), options, manifestSettings(app));
        pairing.addCallback(activities);
        pairing.setListener(reporter);
        ActivityViewTracker views = new ActivityViewTracker(app.getClassLoader(), detector, reporter, config, manager,
                mainThread, images, false);
        EventLogger.init(telemetry, app, manager, views);
        // Assigned last, so manager() returns null until every part above exists.
        running = new Apptimize(manager, connections.hub);
    }

    // The app's manifest meta-data, which may switch device pairing on or off
    private static Properties manifestSettings(Context app) {
        Properties settings = new Properties();
        try {
            Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest has none; an empty set is iterated then.
            for (String key : metaData == null ? Collections.<String>emptySet() : metaData.keySet()) {
                // Values are stored through String.valueOf, so a null value becomes the text null.
                settings.setProperty(key, String.valueOf(metaData.get(key)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // After the warning, the settings come back empty.
            Logger.warningWithThrowable(TAG, "Cannot read the manifest settings", e);
        }
        return settings;
    }

    static Apptimize instance() {
        return running;
    }

    // The manager of the running instance, or null before setup; an app calls the library's jobs on it
    public static ExperimentManager2 manager() {
        // Read once into a local, so the null check and the field access see the same instance.
        Apptimize a = running;
        return a == null ? null : a.experimentManager;
    }

    Messenger getMessenger() {
        return processSink.getMessenger();
    }

    static void logMessage(String message) {
        // The message goes to the local log and to EventLogger.
        Logger.info(TAG, message);
        EventLogger.logMessage(message);
    }

    // Remote debug logging was switched on for this install
    static void onLoggingEnabled() {
        Logger.setMinimumLevel(ApptimizeOptions.LogLevel.VERBOSE);
        EventLogger.enable();
    }

    // An app's blocking calls, from any thread: each builds its loader, which looks up on the worker thread
    public static int getIntValue(int defaultValue, String varName, ApptimizeOptions options) {
        return new IntLoader(defaultValue, varName, options).load();
    }

    public static String getCustomerUserId() {
        return new StringLoader().load();
    }

    public static String getAppKey() {
        return new TextLoader().load();
    }

    public static EnumSet<ApptimizeMetadataStateFlags> getMetadataStateFlags() {
        return new EnumSetLoader().load();
    }

    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo(ApptimizeOptions options) {
        return new OptionsMapLoader(options).load();
    }

    public static Object getUserAttribute(String attributeName) {
        return new AttributeValueLoader(attributeName).load();
    }

    // The variable registered under this one's name
    public static ApptimizeVar<?> getApptimizeVar(ApptimizeVar<?> apptimizeVar) {
        return new ApptimizeVarLoader(apptimizeVar).load();
    }

    // Runs the code-block test's method for this user's variant, the baseline when none; throws what the check finds
    public static void runTest(String testName, ApptimizeTest test, ApptimizeOptions options) {
        // The loader hands back the error, and it is thrown here on the caller's thread.
        RuntimeException error = new TestErrorLoader(test, testName, options).load();
        if (error != null) {
            throw error;
        }
        ExperimentManager2 manager = manager();
        // Before setup, or when the manager finds no variant, the baseline runs.
        Variant variant = manager == null ? null : manager.findVariant(testName);
        if (variant == null) {
            test.baseline();
            return;
        }
        try {
            // getMethod finds only a public method with no parameters, inherited ones included,
            // whose name equals the variant's value; for example, the value blueButton calls
            // test.blueButton().
            Method method = test.getClass().getMethod(variant.getValue());
            // Needed when the test class itself is not public, such as an anonymous subclass, even
            // though the method is public.
            method.setAccessible(true);
            method.invoke(test);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public enum ApptimizeMetadataStateFlags { AVAILABLE, REFRESHING, UP_TO_DATE }

    public enum UnenrollmentReason { CUSTOMER_USER_ID_CHANGED, VARIANT_CHANGED, EXPERIMENT_STOPPED }

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<ApptimizeMetadataStateFlags> flags);
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }
}
