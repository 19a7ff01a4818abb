/*
 * Coordinates experiment state for one app key and user. It holds the stores for sessions,
 * metrics, settings, flags and bucketing, and hands fetches and event submissions to an inner
 * experiment loader that keeps the current session and snapshot. Calls such as findVariant,
 * deactivate and the metric trackers read that snapshot under this object's lock, record into the
 * metric store and event tracker, then ask the request sender to schedule an upload. Fetched
 * results come back through applyState and applyFetchedState, which update bucketing, metrics and
 * stored properties, clear the test info caches and notify listeners on other threads or the main
 * thread. Once shutdown sets its flag, most entry points return early.
 */
package com.apptimize;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ExperimentManager2 implements ExperimentPublisher, StateHandler {

    static final String TAG = ExperimentManager2.class.getSimpleName();

    /**
     * Filled once by the static initializer; log messages and map keys throughout the class are
     * looked up from it by index, so reordering its entries changes what every call site reads.
     */
    static final String[] strings;

    static {
        // Holds 76 entries, and every index used below must stay under that size; a larger index
        // fails with an array index error at the call that uses it.
        String[] decoded = new String[76];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    // Reverses the XOR encoding of the string table
    private static String decode(String encoded) {
        // XORs each character with a key that repeats every five positions, so applying it twice
        // returns the input. The result is interned, so equal entries share one String instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Holds the persisted session record; applyEnrollments and applyUserCredentials replace it
     * with copies that carry new enrolled ids or new credentials.
     */
    private final SessionState sessionStore;
    final EventTracker eventTracker;
    private final MetricStore metricStore;
    private final ConfigStore configStore;
    private final FeatureFlagStore featureFlagStore;
    private final AttributesSource attributesSource;
    private final BucketingStore bucketingStore;
    private final Lookup propertyStore;
    private final String appKey;
    /**
     * Not final: setUserId swaps it under the lock, and resets the per-user state, only when the
     * new id really differs.
     */
    private String userId;
    final RequestSender requestSender;
    /**
     * Wraps the shared executor; dispatchEvent queues TrackEventTask jobs on it instead of
     * submitting on the caller's thread.
     */
    private final SerialExecutor taskQueue;
    private final ApptimizeConfig apptimizeConfig;
    final boolean sendImmediately;
    private final boolean trackEnrollments;
    /**
     * Set once by shutdown() and checked at the top of most public methods, so calls after
     * shutdown become no-ops or return empty results.
     */
    final AtomicBoolean shutdown = new AtomicBoolean(false);
    private final Context context;
    private final ExperimentManager experimentLoader;

    /**
     * Listeners are held in atomic references so the setters can replace them from any thread,
     * while run and enrollment tasks read one value at the moment they start.
     */
    private final AtomicReference<Apptimize.OnExperimentRunListener> experimentRunListener = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestRunListener> testRunListener = new AtomicReference<>();
    private final AtomicReference<Apptimize.OnTestEnrollmentChangedListener> enrollmentListener = new AtomicReference<>();
    /**
     * Copy-on-write lists let listeners be added or removed while another thread iterates them for
     * notification; each change copies the list.
     */
    final List<EnrollmentCallback> enrollmentCallbacks = new CopyOnWriteArrayList<>();
    private final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();
    final List<Apptimize.MetadataStateChangedListener> metadataStateListeners = new CopyOnWriteArrayList<>();
    private final List<TimeListener> eventListeners = new CopyOnWriteArrayList<>();
    EnrollmentNotifier enrollmentNotifier;
    private List<Plugin> subscribers;
    private final UserIdentity userIdentity;

    private Sink configProvider;

    /**
     * Built lazily by getTestInfos and getInstantUpdates and reset to null by clearCaches whenever
     * enrollment, participation or the fetched state changes.
     */
    private AtomicReference<Map<String, ApptimizeTestInfo>> testInfoCache = new AtomicReference<>();
    private AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> instantUpdateCache = new AtomicReference<>();
    /**
     * Running total kept by reportPendingCount in deferred mode; only when it returns to exactly
     * zero is the loader's pending work processed.
     */
    private int pendingCount = 0;
    /**
     * The snapshot whose tests setUserId last reported as unenrolled; migrateState compares
     * against it by identity so the same move is not reported twice.
     */
    private volatile EventRecord unenrolledState;
    /**
     * Null until applyFetchedState reads the config. While null, trackEventInternal lets every
     * type through after telling the tracker, and filterOptOutFields keeps every key.
     */
    private Set<ExperimentType> enabledEventTypes = null;

    /**
     * Last published metadata state; updateMetadataStateFlags swaps it and posts a change
     * notification only when the new set differs.
     */
    private AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> metadataStateFlags = new AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>>(EnumSet.<Apptimize.ApptimizeMetadataStateFlags>noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
    /**
     * Forced enrollments: restored from the stored session in the constructor, changed by the add,
     * remove and clear methods, and sent with every fetch and event submission.
     */
    private final Set<Long> enrolledTestIds;
    private boolean forceRefresh;

    /**
     * Starts true. The constructor clears it when it refreshes at once, so resume runs a forced
     * refresh only when the constructor skipped the initial one.
     */
    private AtomicBoolean pendingRefresh = new AtomicBoolean(true);
    private MethodDispatcher counterReporter;
    /**
     * Set by publishExperiments; resume uses it to avoid publishing again once a state exists and
     * has already been published.
     */
    private Boolean experimentsLoaded = false;
    /**
     * Tests already activated since the last applyFetchedState, which clears it; a second
     * activation of the same id records nothing further.
     */
    private final Set<Long> activatedTestIds = new HashSet<>();

    /**
     * Constructor
     * @param sessionStore session record store
     * @param eventTracker event tracker
     * @param metricStore metric records store
     * @param configStore config store
     * @param featureFlagStore flag store
     * @param attributesSource attributes store
     * @param bucketingStore bucketing store
     * @param experimentRunListener listener fired upon test run
     * @param testRunListener listener fired with test run info
     * @param enrollmentListener listener fired upon enrollment changes
     * @param experimentsProcessedListeners listeners fired upon experiment load
     * @param metadataStateListeners listeners fired upon metadata state changes
     * @param propertyStore fetchable property store
     * @param app app value passed to the experiment loader
     * @param appKey apptimize key
     * @param userId user id
     * @param configSettings initial settings
     * @param baseAttributes base attributes
     * @param deviceDataStore device data store
     * @param appDataStore app data store
     * @param handler handler passed to the experiment loader
     * @param requestSender request sender
     * @param context app context
     * @param apptimizeConfig apptimize config
     * @param configProvider config provider
     * @param sendImmediately should send events instantly
     * @param trackEnrollments should send enrollment events to plugins
     * @param forceRefresh passed along with every experiment loader request
     * @param shouldForceRefresh skips the initial refresh when a stored session record exists
     */
    public ExperimentManager2(SessionState sessionStore,
                              EventTracker eventTracker,
                              MetricStore metricStore,
                              ConfigStore configStore,
                              FeatureFlagStore featureFlagStore,
                              AttributesSource attributesSource,
                              BucketingStore bucketingStore,
                              Apptimize.OnExperimentRunListener experimentRunListener,
                              Apptimize.OnTestRunListener testRunListener,
                              Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                              List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
                              List<Apptimize.MetadataStateChangedListener> metadataStateListeners,
                              Lookup propertyStore,
                              String app,
                              String appKey,
                              String userId,
                              Map<String, Object> configSettings,
                              Map<String, Object> baseAttributes,
                              DataStore deviceDataStore,
                              DataStore appDataStore,
                              Preprocessor handler,
                              RequestSender requestSender,
                              Context context,
                              ApptimizeConfig apptimizeConfig,
                              Sink configProvider,
                              boolean sendImmediately,
                              boolean trackEnrollments,
                              boolean forceRefresh,
                              boolean shouldForceRefresh) {
        // Read from the config first; applyUserCredentials later writes its primary and secondary
        // ids into the stored session record.
        this.userIdentity = apptimizeConfig.getUserIdentity();

        this.sessionStore = sessionStore;
        this.eventTracker = eventTracker;
        this.metricStore = metricStore;
        this.configStore = configStore;
        this.featureFlagStore = featureFlagStore;
        this.attributesSource = attributesSource;
        this.bucketingStore = bucketingStore;
        this.propertyStore = propertyStore;
        this.appKey = appKey;
        this.userId = userId;
        this.requestSender = requestSender;
        this.context = context;
        this.apptimizeConfig = apptimizeConfig;

        this.experimentRunListener.set(experimentRunListener);
        this.testRunListener.set(testRunListener);
        this.enrollmentListener.set(enrollmentListener);

        if (experimentsProcessedListeners != null) {
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        }
        if (metadataStateListeners != null) {
            this.metadataStateListeners.addAll(metadataStateListeners);
        }

        this.sendImmediately = sendImmediately;
        this.configProvider = configProvider;
        this.trackEnrollments = trackEnrollments;
        this.forceRefresh = forceRefresh;
        taskQueue = new SerialExecutor(ExecutorHolder.executor);
        subscribers = new PluginList(this);
        // Started here, before the first refresh below can lead to handleExperimentRun scheduling
        // notifications on it.
        this.enrollmentNotifier = new EnrollmentNotifier(this);
        this.enrollmentNotifier.start();

        // If the reporter method cannot be bound, counterReporter stays null, and
        // reportPendingCount then drops counts in non-deferred mode rather than dispatching them.
        try {
            ReflectiveBinder reporter = new ReflectiveBinder(this);
            counterReporter = reporter.addMethod(strings[15], ExperimentManager2.class.getDeclaredMethod(""
                , Integer.class)).build(apptimizeConfig.getOptions());
        }
        catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[17], e);
        }

        attributesSource.addListener(new AttributesListener(this));

        // The loader reports its results to each of these: a forwarder to the config provider, the
        // attributes source's metrics listener and the given handler.
        List experimentLoaderMetricsListeners = new ArrayList<>();
        experimentLoaderMetricsListeners.add(new ResultForwarder(configProvider));
        experimentLoaderMetricsListeners.add(attributesSource.getMetricsListener());
        experimentLoaderMetricsListeners.add(handler);
        experimentLoader = new ExperimentManager(
                sessionStore,
                deviceDataStore,
                appDataStore,
                experimentLoaderMetricsListeners,
                this,
                configProvider,
                featureFlagStore,
                appKey,
                userId,
                app,
                apptimizeConfig,
                attributesSource.getAttributeStore()
        );
        requestSender.attach(this);
        experimentLoader.addListener(new ExperimentLoaderListener(this));

        boolean attrsOrSettingsChanged = false;
        // The non-short-circuit | makes both updates run even when the first already reports a
        // change; with || a changed settings map would leave the base attributes unstored.
        if (configStore.update(KeyRegistry.ATTRIBUTES, configSettings)
                | configStore.update(KeyRegistry.BASE_ATTRIBUTES, baseAttributes)) {
            attrsOrSettingsChanged = true;
        }

        // When either map changed, the active test states are recorded anew, with one enrollment
        // record built per active test id.
        if (attrsOrSettingsChanged) {
            final List<TimestampTriple> events = new LinkedList<>();
            for (Long testId: getActiveTestIds()) {
                events.add(createEnrollmentRecord(testId));
            }
            eventTracker.recordTestStates(getActiveTestIds(), events);
        }

        // Restore the enrolled test ids from the stored session record, if any
        SessionRecord storedCurrentState = sessionStore.getSession();
        if (storedCurrentState != null) {
            enrolledTestIds = new HashSet<>(storedCurrentState.getEnrolledTestIds());
            Logger.info(TAG, strings[16] + enrolledTestIds.toString());
        }
        else {
            enrolledTestIds = new HashSet<>();
        }

        // With shouldForceRefresh and a stored session, the initial fetch is skipped:
        // pendingRefresh stays true, and the first resume that finds no current state runs a
        // forced refresh.
        if (shouldForceRefresh && storedCurrentState != null) {
            return;
        }

        // Clearing the flag before refreshing means a later resume does not run a second forced
        // refresh for the same start.
        pendingRefresh.set(false);
        refresh(false);
    }

    /**
     * Fetches with a RefreshCallback that carries the forced flag; being synchronized, it cannot
     * interleave with the other state changes on this object.
     */
    synchronized void refresh(boolean forced) {
        fetchExperiments(new RefreshCallback(this, forced));
    }

    /**
     * Restores saved state
     */
    public synchronized void resume() {
        // Three cases: no current state with a refresh still owed runs a forced refresh and
        // returns; no current state otherwise falls through to publish; a present state cancels
        // any owed refresh and publishes only if nothing has been published yet.
        if (getCurrentState() == null) {
            if (pendingRefresh.compareAndSet(true, false)) {
                refresh(true);
                return;
            }
        }
        else {
            pendingRefresh.set(false);
            if (experimentsLoaded) {
                return;
            }
        }
        publishExperiments();
    }

    /**
     * Remembers the snapshot even when it is null, so migrateState can match it later; each test
     * of the snapshot's enrollment is reported with the user-id-changed reason.
     */
    private void unenrollAll(EventRecord note) {
        unenrolledState = note;
        if (note == null) {
            return;
        }
        for (Event event : note.getTests(note.getEnrollment())) {
            notifyUnenrolled(event, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Hands both snapshots to EventRecord.migrate with a MigrationListener bound to this manager;
     * a null prior always goes through.
     */
    void migrateState(EventRecord prior, EventRecord posterior) {
        // setUserId reports the move from the state whose tests it unenrolled itself
        if (prior != null && prior == unenrolledState) {
            return;
        }
        EventRecord.migrate(prior, posterior, new MigrationListener(this));
    }

    /**
     * Schedules a fetch of metadata using the stored metric results
     */
    final synchronized void scheduleUpdate() {
        // The NoOpCallback ignores the outcome; the results are still handled by the
        // ResultsCompletionTask that fetchExperiments attaches.
        fetchExperiments(new NoOpCallback(this));
    }

    private synchronized void fetchExperiments(Callback listener) {
        // One metric snapshot is taken and the same object goes both to the upload and to the
        // completion task, so the task works on exactly the results that were sent.
        ResultsV3 queryResults = metricStore.getSnapshot();
        experimentLoader.uploadAndPublish(
                queryResults,
                enrolledTestIds,
                forceRefresh,
                createContext(),
                new ResultsCompletionTask(this, queryResults, listener)
        );
    }

    synchronized void applyState(ResultsV3 queryResults) {
        // Bucketing is updated only when the loader has a current snapshot; the results' version
        // is then compared with the last stored metrics version.
        Logger.debug(TAG, strings[49]);
        EventRecord note = getCurrentState();
        if (note != null) {
            bucketingStore.update(note);
        }

        // For example, results at version 7 against a stored 5 trigger a resubmit; version 5
        // against 5 resubmits only if the tracker reports that it needs one.
        long metric_version = queryResults.getVersion();
        if (metric_version > metricStore.getLastVersion() || eventTracker.needsResubmit()) {
            // Resubmit when the results are newer than the stored metrics or the tracker asks for it
            requestSender.resubmit();
        }
    }

    /**
     * Uses the loader's checked submission and carries the immediate flag; each call takes a fresh
     * metric snapshot and evaluation context under the lock.
     */
    synchronized void trackEventWithListener(ExperimentConfig experimentConfig, String eventPayload, String eventName, boolean immediate, Callback listener) {
        if (shutdown.get()) {
            return;
        }
        experimentLoader.submitEventChecked(
                experimentConfig,
                eventPayload,
                eventName,
                immediate,
                metricStore.getSnapshot(),
                enrolledTestIds,
                forceRefresh,
                createContext(),
                listener
        );
    }

    /**
     * Queues the event rather than submitting it inline, with a callback that ignores the outcome.
     */
    public void trackEventDefault(ExperimentConfig experimentConfig, String eventPayload, String eventName, boolean immediate) {
        dispatchEvent(experimentConfig, eventPayload, eventName, immediate, new NoOpCallback(this));
    }

    /**
     * Returns before the event is submitted; the submission runs later as a task on the queue.
     */
    void dispatchEvent(ExperimentConfig experimentConfig, String eventPayload, String eventName, boolean immediate, Callback listener) {
        taskQueue.execute(new TrackEventTask(this, experimentConfig, eventPayload, eventName, immediate, listener));
    }

    /**
     * Submits an event to the experiment loader
     * @param config experiment config
     * @param eventPayload event payload
     * @param eventName event name
     * @param listener task listener
     */
    public synchronized void trackEvent(ExperimentConfig config, String eventPayload, String eventName, Callback listener) {
        if (shutdown.get()) {
            return;
        }
        // Unlike dispatchEvent, this submits on the caller's thread while holding the lock, and
        // passes no immediate flag.
        experimentLoader.submitEvent(
            config,
            eventPayload,
            eventName,
            metricStore.getSnapshot(),
            enrolledTestIds,
            forceRefresh,
            createContext(),
            listener
        );
    }

    /**
     * Passes the given config to the experiment loader
     * @param config experiment config
     */
    public synchronized void loadConfig(ExperimentConfig config) {
        if (shutdown.get()) {
            return;
        }
        experimentLoader.reportSuccess(config);
    }

    /**
     * Flushes the experiment loader
     */
    public synchronized void flushEvents() {
        if (shutdown.get()) {
            return;
        }
        experimentLoader.flush();
    }

    synchronized void applyFetchedState(boolean metadataStateMaxAgeExceeded, ResultsV3 queryResults){
        // Enabled types are set before any record below is made, and activations are reset so each
        // test can be activated once again for this fetched state.
        enabledEventTypes = configProvider.getConfig().getEnabledEventTypes();
        eventTracker.setEnabledEventTypes(enabledEventTypes);
        activatedTestIds.clear();

        final List<TimestampTriple> infos = new LinkedList<>();
        for (Long testId : getActiveTestIds()) {
            infos.add(createEnrollmentRecord(testId));
        }

        // A fetch whose metadata exceeded its maximum age records -1 as the protocol version
        // instead of reading the session metadata.
        if (metadataStateMaxAgeExceeded) {
            eventTracker.recordMetadataUpdate(-1, getActiveTestIds(), infos);
        }
        else {
            // This branch relies on the loader having a current session with metadata.
            int protocolVersion = getState().getMetadata().getProtocolVersion();
            eventTracker.recordMetadataUpdate(protocolVersion, getActiveTestIds(), infos);
        }

        bucketingStore.update(getCurrentState());

        metricStore.replaceEntries(queryResults.getEntryMap(), queryResults.getEntries());

        Map<String, Object> superProperties;
        try {
            // A failing property store does not stop the update; an empty map is stored in its
            // place and the error is logged.
            superProperties = propertyStore.getProperties();
        }
        catch (RuntimeException e) {
            Logger.errorWithThrowable(TAG, strings[48], e);
            superProperties = new HashMap<>();
        }
        // Test states are recorded again only when the stored properties changed.
        if (configStore.update(KeyRegistry.PROPERTIES, superProperties)) {
            eventTracker.recordTestStates(getActiveTestIds(), infos);
        }

        // Ends by scheduling an upload, submitting the session task to the thread pool and
        // publishing, which clears the caches and notifies the processed listeners.
        requestSender.scheduleSend();
        scheduleBackgroundTask();
        publishExperiments();
    }

    final void scheduleBackgroundTask() {
        ExecutorHolder.threadPool.submit(new SubmitSessionTask(this));
    }

    final void publishExperiments() {
        experimentsLoaded = true;
        Logger.debugTagged(TAG, strings[25]);

        clearCaches();

        // The listener list is copied before the async task runs, so listeners added or removed
        // afterwards do not take part in this round.
        final CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener> listeners = new CopyOnWriteArrayList<>(experimentsProcessedListeners);
        TaskRunner.runAsync(new PublishListenersTask(this, listeners));
    }

    void notifyProcessedListeners(List<Apptimize.OnExperimentsProcessedListener> listeners) {
        Logger.debugTagged(TAG, strings[19]);
        ApptimizeStatus.postToMainThread(new NotifyProcessedTask(this, listeners));
    }

    /**
     * Creates and updates metadata flags
     * @param flags refresh flags
     */
    public void refreshWithFlags(EnumSet<RefreshFlag> flags) {
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> stateFlags = computeMetadataStateFlags(flags);
        // Listeners hear of the result only when the computed set differs from the one stored
        // before.
        updateMetadataStateFlags(stateFlags);
    }

    /**
     * Posts a refresh task to the main thread
     * @param forceUpdate passed to the refresh task
     */
    public void refreshAll(boolean forceUpdate) {
        refreshInBackground(forceUpdate);
    }

    /**
     * Returns current metadata flags
     * @return Metadata flags
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> getMetadataStateFlags() {
        // Computed afresh from the global refresh flags on every call rather than read from the
        // stored set.
        return computeMetadataStateFlags(FlagProvider.getInstance().getRefreshFlags());
    }

    /**
     * Builds an enumset of flags given a list of refresh flags
     * @param flags refresh flags
     * @return enumset composable flag list built from refresh flags
     */
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> computeMetadataStateFlags(EnumSet<RefreshFlag> flags) {
        // For example, flags {LOADING} with a current snapshot give AVAILABLE, REFRESHING and
        // UP_TO_DATE; flags {STALE} with no snapshot give an empty set.
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> returnFlags = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);

        if (getCurrentState() != null) {
            returnFlags.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
        }
        if (flags.contains(RefreshFlag.LOADING) ||
                flags.contains(RefreshFlag.RETRYING)||
                flags.contains(RefreshFlag.PENDING)) {
            returnFlags.add(Apptimize.ApptimizeMetadataStateFlags.REFRESHING);
        }
        if (!flags.contains(RefreshFlag.STALE)) {
            returnFlags.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
        }

        return returnFlags;
    }

    private void updateMetadataStateFlags(EnumSet<Apptimize.ApptimizeMetadataStateFlags> stateFlags) {
        // getAndSet makes the swap and the read of the old value one atomic step, so each caller
        // compares against the value it actually replaced.
        final EnumSet<Apptimize.ApptimizeMetadataStateFlags> oldFlags = metadataStateFlags.getAndSet(stateFlags);
        if (!oldFlags.equals(stateFlags)) {
            ApptimizeStatus.postToMainThread(new FlagsChangedTask(this, stateFlags));
        }
    }

    private void refreshInBackground(boolean forceUpdate) {
        // The posted task captures forceUpdate and calls the synchronized refresh from the main
        // thread.
        ApptimizeStatus.postToMainThread(new BaseTask() { public void run() { refresh(forceUpdate); } });
    }

    void notifyUnenrolled(Event event, Apptimize.UnenrollmentReason reason) {
        // The listener is read once here; a listener set after this call is not used for this
        // event.
        clearCaches();
        Apptimize.OnTestEnrollmentChangedListener listener = enrollmentListener.get();
        TaskRunner.runAsync(new UnenrollTask(this, listener, event, reason));
    }

    void notifyUnenrolledListener(Apptimize.OnTestEnrollmentChangedListener listener, Event event, Apptimize.UnenrollmentReason reason) {
        // Does nothing without a listener; the test info is built on the calling thread and only
        // the callback goes to the main thread.
        if (listener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(event);
            ApptimizeStatus.postToMainThread(new UnenrolledTask(this, listener, testInfo, reason));
        }
    }

    void notifyEnrolled(Event test) {
        // Same path as notifyUnenrolled: caches are dropped, the current listener is captured and
        // the work is handed to the task runner.
        clearCaches();
        Apptimize.OnTestEnrollmentChangedListener listener = enrollmentListener.get();
        TaskRunner.runAsync(new EnrolledTask(this, listener, test));
    }

    void notifyEnrolledListener(Apptimize.OnTestEnrollmentChangedListener listener, Event test) {
        if (listener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(test);
            ApptimizeStatus.postToMainThread(new EnrolledListenerTask(this, listener, testInfo));
        }
    }

    /**
     * Protocol version defaults to 0 while the loader has no session; the context gathers
     * attributes, base attributes, flags, attribute sets and config as they are now.
     */
    final synchronized EvalContext createContext() {
        int protocolVersion = 0;
        if (getState() != null) {
            protocolVersion = getState().getMetadata().getProtocolVersion();
        }


        return new EvalContext(propertyStore,
                getAttributes(),
                getBaseAttributes(),
                getFeatureFlags(),
                getAttributeSets(),
                configProvider.getConfig(),
                protocolVersion);
    }

    /**
     * Adds enrollment test id
     * @param testId test id
     */
    public synchronized void addEnrollment(Long testId) {
        // Shared pattern with removeEnrollment and clearEnrollments: change the id set, fetch with
        // it, then write it into the stored session; adding an id already present still triggers a
        // fetch.
        if (shutdown.get()) {
            return;
        }
        enrolledTestIds.add(testId);
        scheduleUpdate();
        applyEnrollments();
    }

    /**
     * Removes enrollment test id
     * @param testId test id
     */
    public synchronized void removeEnrollment(Long testId) {
        if (shutdown.get()) {
            return;
        }
        enrolledTestIds.remove(testId);
        scheduleUpdate();
        applyEnrollments();
    }

    /**
     * clears all enrollment test ids
     */
    public synchronized void clearEnrollments() {
        if (shutdown.get()) {
            return;
        }
        enrolledTestIds.clear();
        scheduleUpdate();
        applyEnrollments();
    }

    /**
     * Adds enrollment callback
     * @param callback enrollment callback
     */
    public void addCallback(EnrollmentCallback callback) {
        enrollmentCallbacks.add(callback);
    }

    /**
     * Adds time listener
     * @param listener time listener
     */
    public void addEventListener(TimeListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Stores the enrolled test ids in the current session record
     */
    public void applyEnrollments() {
        // Without a stored session the ids are logged as an error and kept only in memory, where
        // fetches and event submissions still send them.
        if (shutdown.get()) {
            return;
        }
        SessionRecord note = sessionStore.getSession();
        if(note == null) {
            Logger.error(TAG, strings[20]);
            return;
        }
        SessionRecord newNote = note.withEnrolledTestIds(enrolledTestIds);
        sessionStore.setSession(newNote);
    }

    /**
     * Stores the user identity values in the current session record
     */
    public void applyUserCredentials() {
        // Like applyEnrollments, it needs a stored session; without one the credentials are not
        // written anywhere.
        if (shutdown.get()) {
            return;
        }
        SessionRecord note = sessionStore.getSession();
        if(note == null) {
            Logger.error(TAG, strings[0]);
            return;
        }
        SessionRecord newNote = note.withCredentials(userIdentity.getPrimaryId(), userIdentity.getSecondaryId());
        sessionStore.setSession(newNote);
    }

    /**
     * Gets the version number of the stored session record
     * @return version number
     */
    public Long getStateVersion() {
        // Returns null, not zero, when no session is stored.
        SessionRecord note = sessionStore.getSession();
        return note != null ? note.getVersion() : null;
    }

    /**
     * Reports the given count, or adds it to the pending count and processes pending work when it reaches zero
     * @param count count to report or add
     */
    void reportPendingCount(Integer count) {
        // In deferred mode counts are summed: +1, +1, -1, -1 brings the total back to 0, and only
        // then is pending work processed under the lock. Otherwise counts are dispatched unsummed.
        Logger.trace(TAG, strings[40] + count);
        if (!apptimizeConfig.getOptions().isDeferred()) {
            if (counterReporter != null) counterReporter.dispatch(strings[39], count);
            return;
        }

        pendingCount += count;
        Logger.trace(TAG, strings[41] + pendingCount);
        if (pendingCount == 0) {
            synchronized (this) {
                experimentLoader.processPending();
            }
        }
    }

    /**
     * Registers a lifecycle listener
     * @param listenerRegistry listener registry
     */
    public void attachListener(ListenerRegistry listenerRegistry) {
        listenerRegistry.addListener(new LifecycleCallbacks(this));
    }

    /**
     * Stores Experiment records
     * @param records Experiment records
     */
    public void storeRecords(List<Experiment> records) {
        if (shutdown.get()) {
            return;
        }
        eventTracker.storeRecords(records);
    }

    /**
     * Uploads Experiment records
     * @param records Experiment records
     */
    public void uploadRecords(List<Experiment> records) {
        if (shutdown.get()) {
            return;
        }
        eventTracker.uploadRecords(records);
    }

    /**
     * Find variant
     * @param key variant key
     * @return variant result
     */
    public Variant findVariant(String key) {
        // An override for the key wins over the snapshot's variant. The test id is looked up on
        // its own, so participation is marked and time listeners told even when neither map holds
        // the key.
        if (shutdown.get()) {
            return null;
        }
        EventRecord note;
        Variant result = null;
        Variant override = null;
        Long testId = null;
        try {
            synchronized (this) {
                note = getCurrentState();
                if (note == null) {
                    return null;
                }

                testId = note.getTestIdsByKey().get(key);

                override = note.getOverrides().get(key);
                if (override != null) {
                    result = override;
                } else {
                    result = note.getVariants().get(key);

                    if (result != null) {
                        // Only the log message depends on this: a VariantOverride in the variants
                        // map is reported differently from a plain variant.
                        if (result instanceof VariantOverride) {
                            Logger.debugTagged(TAG, strings[12] + Rule.quote(key) + strings[13]);
                        }
                        else {
                            Logger.debugTagged(TAG, strings[11] + Rule.quote(key) + strings[14]);
                        }
                    }
                }
            }
        }
        finally {
            // Runs after the lock is released, and only when the key maps to a test id; an early
            // return with no snapshot leaves it null.
            if (testId != null) {
                markParticipated(testId);
                notifyEnrollmentChanged(testId);
            }
        }

        return result;
    }

    /**
     * Notifies all time listeners of the given test id
     * @param testId changed test id
     */
    private void notifyEnrollmentChanged(long testId) {
        // Listeners are called on the caller's thread, in the order they were added.
        for (TimeListener listener : eventListeners) {
            listener.onTimeSet(testId);
        }
    }

    /**
     * Notifies all listeners of new event
     * @param value event value
     * @param event event type
     * @param args event metadata
     */
    private void notifyEvent(String value, ExperimentType event, Map<String, Object> args) {
        for (TimeListener listener : eventListeners) {
            listener.onEvent(value, event, args);
        }
    }

    // Participation comes from a run of the test or a read of its variables; the test infos show it
    private void markParticipated(long testId) {
        // Caches are cleared only when the bucketing store reports a new participation, so
        // repeated reads keep the cached test infos.
        if (bucketingStore.markParticipated(testId)) {
            clearCaches();
        }
    }

    private void notifyRunListeners(final Long testId, final boolean variationWasAudience) {
        // Participation is marked on the calling thread; both listeners are read now and handed to
        // the async task.
        markParticipated(testId);

        final Apptimize.OnExperimentRunListener experimentRunListener = this.experimentRunListener.get();
        final Apptimize.OnTestRunListener testRunListener = this.testRunListener.get();

        TaskRunner.runAsync(new ExperimentRunTask(this, experimentRunListener, testRunListener, testId, variationWasAudience));
    }

    /**
     * Builds the test info under the lock, then posts callbacks outside it. An audience match also
     * sends the plugin enrollment event when trackEnrollments is set, and schedules two notifier
     * references for the test info, one per flag value.
     */
    void handleExperimentRun(final Apptimize.OnExperimentRunListener experimentRunListener, final Apptimize.OnTestRunListener testRunListener, final Long testId, final boolean variationWasAudience) {
        ApptimizeTestInfo testInfo = null;
        Event test = null;
        synchronized (this) {
            EventRecord currentState = getCurrentState();
            if (currentState == null) {
                return;
            }

            Metadata metadata = currentState.getSessionRecord().getMetadata();
            // Only ExperimentConfig metadata can resolve a test id; any other metadata leaves test
            // null, and nothing is posted.
            if (metadata instanceof ExperimentConfig) {
                test = ((ExperimentConfig)metadata).findTest(testId);
                if (test != null) {
                    testInfo = buildTestInfo(test);
                    if (variationWasAudience) {
                        if (trackEnrollments) {
                            sendEnrollmentEvent(test);
                        }

                        Set notifications = new HashSet<>();
                        notifications.add(EnrollmentNotifier.createReference(testInfo, false));
                        notifications.add(EnrollmentNotifier.createReference(testInfo, true));
                        enrollmentNotifier.schedule(notifications);
                    }
                } else {
                    Logger.errorTagged(TAG, strings[34] + testId + strings[37]);
                }
            } 
        }
        if (test != null) {
            DebugLog.log(strings[36] + variationWasAudience + strings[33] + (experimentRunListener !=
                null ? strings[35] : strings[32]) + " " + test.getTestId() + "" + test.getTestName() + "" + test.getVariantName());

            if (experimentRunListener != null) {
                ApptimizeStatus.postToMainThread(new RunListenerTask(this, experimentRunListener, test, variationWasAudience));
            }
        }

        // The test run listener gets its callback whenever test info exists, whether or not an
        // experiment run listener is set.
        if (testInfo != null && testRunListener != null) {
            ApptimizeStatus.postToMainThread(new TestRunTask(this, testRunListener, testInfo, variationWasAudience));
        }
    }

    /**
     * Activates the test tracking the given key
     * @param tag key name
     */
    public synchronized void activateByKey(String tag) {
        // Only keys with an override entry are activated. The first activation of a test per
        // fetched state records the activation metric and an enrollment record, fires run
        // listeners, stores the bucket and schedules an upload.
        if (shutdown.get()) {
            return;
        }

        // Caches are cleared even when the key turns out to have no test.
        clearCaches();

        EventRecord note = getCurrentState();
        if (note == null) {
            return;
        }

        boolean wasTestAudience;

        // Find the test id for the given key
        final Long testId = note.getTestIdsByKey().get(tag);
        if (testId == null) {
            return;
        }

        // Looks in the loader's current session first, then in the snapshot's session record.
        Event test = findEnrollment(testId);
        if (test == null) {
            return;
        }

        if (note.getOverrides().containsKey(tag)) {
            wasTestAudience = bucketingStore.isInAudience(testId.longValue(), test.getBucket());
            // Only a new activation is tracked
            if (!activatedTestIds.add(testId)) {
                return;
            }

            if (DebugLog.sink != null) {
                DebugLog.log(strings[38] + testId + "" + test.getTestName() + "" + test.getVariantName());
            }

            metricStore.recordActivation(testId.longValue());
            eventTracker.recordEnrollment(createEnrollmentRecord(testId.longValue()));

            notifyRunListeners(testId, wasTestAudience);
            logEnrollment(testId.longValue());
            requestSender.scheduleSend();
        }
    }

    /**
     * Prefers the loader's current session; only when that is null does it read the snapshot's
     * session, which then needs a non-null snapshot.
     */
    Event findEnrollment(long testId) {
        ExperimentConfig config;
        SessionRecord note = experimentLoader.getCurrentSession();
        if (note == null) {
            note = getCurrentState().getSessionRecord();
            if (note == null) {
                return null;
            }
        }
        if (!(note.getMetadata() instanceof ExperimentConfig)) {
            return null;
        }
        config = (ExperimentConfig)note.getMetadata();
        return config.findTest(testId);
    }

    /**
     * A missing test yields cycle and bucket -1, so id 42 becomes (42, -1, -1); callers always get
     * a record.
     */
    TimestampTriple createEnrollmentRecord(long testId) {
        Event event = findEnrollment(testId);
        if (event == null) {
            return new TimestampTriple(testId, -1L, -1L);
        }
        return new TimestampTriple(event.getTestId(), event.getCycle(), event.getBucket());
    }

    /**
     * Skips tests not found and buckets equal to -1, the value createEnrollmentRecord uses for a
     * missing test.
     */
    private void logEnrollment(long testId) {
        Event event = findEnrollment(testId);
        if (event == null) {
            return;
        }

        if (event.getBucket() != -1) {
            // Store the bucket under both keys unless both are already set
            String joined = "" + testId + "" + event.getCycle();
            String last = "" + event.getVariantId() + "" + event.getCycle();
            if ((configStore.get(KeyRegistry.ENROLLMENTS, joined) == null)
                || (configStore.get(KeyRegistry.ENROLLMENTS, last) == null)) {
                Logger.verboseTagged(TAG, strings[47] + joined + strings[44] + last + strings[46] + String.valueOf(event.getBucket()));
                // Both writes go through setSetting, and applySettings schedules no settings fetch
                // for ENROLLMENTS, so storing buckets never starts a fetch.
                setSetting(KeyRegistry.ENROLLMENTS, joined, new Integer(event.getBucket()));
                setSetting(KeyRegistry.ENROLLMENTS, last, new Integer(event.getBucket()));
            }
            else {
                Logger.verboseTagged(TAG, strings[45]);
            }
        }
    }

    /**
     * Records a run of the test with the given id
     * @param testId test id
     */
    public void deactivate(long testId) {
        if (shutdown.get()) {
            EventLogger.logMessage(strings[72] + testId);
            return;
        }

        EventLogger.logMessage(
                strings[75]
                        + testId
        );
        synchronized (this) {
            // Claiming the id in activatedTestIds under the lock lets at most one concurrent call
            // for an id go on to record.
            if (!activatedTestIds.add(testId)) {
                EventLogger.logEvent(
                        strings[71],
                        testId
                );

                if (getActiveTestIds().contains(testId)) {
                    EventLogger.logEvent(
                            strings[74],
                            testId
                    );
                }

                // Already activated, nothing more to record
                return;
            }
        }

        // The finally block tells time listeners even if recording throws.
        try {
            synchronized (this) {
                metricStore.recordActivation(testId);

                if (getActiveTestIds().contains(testId)) {
                    EventLogger.logEvent(
                            strings[73],
                            testId
                    );

                    eventTracker.recordEnrollment(createEnrollmentRecord(testId));

                    Event test = findEnrollment(testId);
                    boolean variationWasAudience = false;
                    if (test != null) {
                        variationWasAudience = bucketingStore.isInAudience(testId, test.getBucket());
                    }
                    notifyRunListeners(testId, variationWasAudience);
                    logEnrollment(testId);
                }

                requestSender.scheduleSend();
            }
        }
        finally {
            notifyEnrollmentChanged(testId);
        }
    }

    /**
     * Adds metric value
     * @param id metric name
     * @param value metric value
     */
    public void trackMetric(String id, double value) {
        // Adds the value to the stored metric and records a METRIC event carrying it; listeners
        // are called while the lock is held, unlike in trackCounter.
        if (shutdown.get()) {
            return;
        }

        synchronized (this) {
            metricStore.addToMetric(id, value);
            Map<String, Object> params = new HashMap<>();
            params.put(strings[42], value);
            eventTracker.recordEvent(id, ExperimentType.METRIC, params);

            notifyEvent(id, ExperimentType.METRIC, params);
            requestSender.scheduleSend();
        }
    }

    /**
     * Increments a metric by one
     * @param countable metric name
     */
    public void incrementCounter(String countable) {
        // Same as trackMetric with 1.0, but the recorded event has empty params, so it carries no
        // value.
        if (shutdown.get()) {
            return;
        }

        synchronized (this) {
            metricStore.addToMetric(countable, 1.0);
            Map<String, Object> params = new HashMap<>();
            eventTracker.recordEvent(countable, ExperimentType.METRIC, params);

            notifyEvent(countable, ExperimentType.METRIC, params);
            requestSender.scheduleSend();
        }
    }

    /**
     * Logging comes before the null check, so a null payload is still logged before the exception.
     * A type missing from the enabled set is dropped before listeners or metrics see it.
     */
    public void trackEventInternal(String eventPayload, ExperimentType eventType, Map<String, Object> params) {
        if (shutdown.get()) {
            return;
        }

        if (DebugLog.sink != null) {
            DebugLog.log(strings[24] + eventType + strings[23] + (eventPayload == null ? strings[21] : eventPayload) + "");
        }

        if (eventPayload == null) {
            throw new NullPointerException(strings[22]);
        }

        // Without a session there are no enabled event types
        if (enabledEventTypes == null) {
            eventTracker.onEventTypesUnavailable();
        }
        else if (!enabledEventTypes.contains(eventType)) {
            return;
        }

        notifyEvent(eventPayload, eventType, params);

        synchronized (this) {
            // SESSION and COUNTER events are recorded but add nothing to the metric store; other
            // types add 1.0 under the type's prefix joined to the key from buildEventKey.
            if (eventType != ExperimentType.SESSION && eventType != ExperimentType.COUNTER) {
                String eventKey = buildEventKey(eventPayload, eventType, params);
                metricStore.addToMetric(eventType.getV3Prefix() + eventKey, 1.0);
            }
            eventTracker.recordEvent(eventPayload, eventType, params);
            requestSender.scheduleSend();
        }
    }

    /**
     * Only view and input events get a key built from params, from up to three parts, each joined
     * by a separator once an earlier part exists; the middle part depends on which of two values a
     * param holds. Any other type uses the payload unchanged, and if no checked key is present the
     * key is empty.
     */
    private static String buildEventKey(String eventPayload, ExperimentType eventType, Map<String, Object> params) {
        if (eventType == ExperimentType.VIEW_EVENT || eventType == ExperimentType.INPUT_EVENT) {

            String eventKey = "";

            if (params.containsKey(strings[70])) {
                eventKey += params.get(strings[62]);
            }

            if (strings[65].equals(params.get(strings[66]))) {
                if (params.containsKey(strings[58])) {
                    if (eventKey.length() > 0) {
                        eventKey += strings[60];
                    }
                    eventKey += params.get(strings[56]);
                }
            }
            else if (strings[64].equals(params.get(strings[59]))) {
                if (params.containsKey(strings[69])) {
                    if (eventKey.length() > 0) {
                        eventKey += strings[68];
                    }
                    eventKey += params.get(strings[55]);
                }
            }

            if (params.containsKey(strings[57])) {
                if (eventKey.length() > 0) {
                    eventKey += strings[67] + params.get(strings[63]) + "";
                }
                else {
                    eventKey += params.get(strings[61]);
                }
            }

            return eventKey;
        }
        else {
            return eventPayload;
        }
    }

    /**
     * Adds event value
     * @param payload event name
     * @param params event params
     */
    public void recordCustomEvent(String payload, Map<String, Object> params) {
        // Goes straight to the tracker: no enabled-type filter, metric update or listener call,
        // unlike trackEventInternal.
        if (shutdown.get()) {
            return;
        }

        eventTracker.recordCustomEvent(payload, params);
        requestSender.scheduleSend();
    }


    /**
     * Increments a counter value
     * @param name metric name
     */
    public void trackCounter(String name) {
        // Like incrementCounter, except listeners are told before the lock is taken.
        if (shutdown.get()) {
            return;
        }

        Map<String, Object> map = new HashMap<>();

        notifyEvent(name, ExperimentType.METRIC, map);

        synchronized (this) {
            double value = 1;
            metricStore.addToMetric(name, value);
            eventTracker.recordEvent(name, ExperimentType.METRIC, map);
            requestSender.scheduleSend();
        }
    }

    /**
     * Sets metric value
     * @param id metric name
     * @param value metric value
     */
    public void setMetric(String id, double value) {
        // Overwrites the stored metric instead of adding to it; the recorded event carries the new
        // value.
        if (shutdown.get()) {
            return;
        }

        synchronized (this) {
            metricStore.setMetric(id, value);
            Map<String, Object> params = new HashMap<>();
            params.put(strings[30], value);
            eventTracker.recordEvent(id, ExperimentType.METRIC, params);

            notifyEvent(id, ExperimentType.METRIC, params);
            requestSender.scheduleSend();
        }
    }

    /**
     * Sends pending requests to requestSender
     */
    public void sendPendingRequests() {
        if (shutdown.get()) {
            return;
        }

        SessionRecord note;
        ResultsV3 queryResults;
        Map configMap;
        Map<String, Object> attrs;
        long metadataTimestamp;
        List<JSONObject> events;
        List<String> recipients;

        synchronized(this) {
            note = experimentLoader.getCurrentSession();
            if (note == null) {
                Logger.warn(TAG, strings[52]);
                return;
            }
            queryResults = metricStore.getSnapshot();
            configMap = configStore.getSettingsSnapshot();
            attrs = configStore.getAttributes();
            metadataTimestamp = metricStore.getLastVersion();
            events = eventTracker.getPendingEvents();
            // Keys of event types that are not enabled are removed from the events before they are
            // sent.
            filterOptOutFields(events);
            recipients = note.getMetadata().getRecipients();
            // Without recipients nothing is sent and nothing is marked as sent.
            if (recipients == null || recipients.size() == 0) {
                Logger.warn(TAG, strings[53]);
                return;
            }
        }

        HttpURLConnection conn = requestSender.send(
                recipients,
                note,
                queryResults,
                configMap,
                attrs,
                metadataTimestamp,
                events,
                getCurrentState()
        );

        if (conn != null) {
            metricStore.applySnapshot(queryResults);
            eventTracker.onEventsSent(events, conn);
        }
    }

    /**
     * Removes payload entries whose event type is known but not enabled.
     * @param events List
     */
    protected void filterOptOutFields(List<JSONObject> events) {
        ExperimentType type;
        for (JSONObject event : events) {
            JSONObject payload = event.optJSONObject(strings[31]);
            if (payload != null) {
                for (Iterator<String> iter = payload.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String prefix = key.isEmpty() ? key : key.substring(0, 1);
                    type = EventRecord2.eventTypesByPrefix.get(prefix);
                    if (type == null || enabledEventTypes == null || enabledEventTypes.contains(type)) {
                        continue;
                    }
                    iter.remove();
                }
            }
        }
    }

    /**
     * Stops accumulation of events and metrics. Later calls are ignored.
     */
    public synchronized void shutdown() {
        // compareAndSet lets only the first call stop the tracker, metric store and sender; the
        // flag is set before they stop, so entry points checking it afterwards return early.
        if (shutdown.compareAndSet(false, true)) {
            eventTracker.shutdown();
            metricStore.disable();
            requestSender.shutdown();
            // the other processes hear of it through the transport
            EventSink2 transport = ProxyBuilder.transport;
            if (transport != null) {
                transport.reset();
            }
        }
    }

    /**
     * Synchronously query available experiment records
     * @return experiment records
     */
    public List<ExperimentRecord> getAvailableExperiments() {
        // Returns a new empty list after shutdown or before any snapshot exists, never null.
        if (shutdown.get()) {
            return new ArrayList<>();
        }
        EventRecord currentStore = experimentLoader.getSnapshot();
        if (currentStore == null) {
            return new ArrayList<>();
        }

        return currentStore.getExperimentRecords();
    }

    /**
     * Returns session record
     * @return session record
     */
    public SessionRecord getState() {
        return experimentLoader.getCurrentSession();
    }

    /**
     * Updates attribute list in config store
     * @param configSettings attributes map
     */
    public synchronized void updateAttributes(Map<String, Object> configSettings) {
        applySettings(KeyRegistry.ATTRIBUTES, configSettings);
    }

    /**
     * Gets setting store value by key
     * @param type key registry type
     * @param key setting key
     * @return setting store value
     */
    public synchronized Object getSetting(KeyRegistry type, String key) {
        return configStore.get(type, key);
    }

    /**
     * Sets a single setting value in the given type & key
     * @param type key registry type
     * @param key key name
     * @param value value object
     */
    public synchronized void setSetting(KeyRegistry type, String key, Object value) {
        // Wraps the single pair in a map so it takes the same path as applySettings, including the
        // shutdown check and the refresh rule.
        applySettings(type, new SingleEntryMap(this, key, value));
    }

    /**
     * Sets a map of settings in the given type
     * @param type key registry type
     * @param settings key value mapping
     */
    public synchronized void applySettings(KeyRegistry type, Map<String, Object> settings) {
        if (shutdown.get()) {
            return;
        }

        // A change to any type but ENROLLMENTS schedules a settings fetch; an update that changes
        // nothing does no more.
        boolean dirty = configStore.update(type, settings);

        if (dirty && type != KeyRegistry.ENROLLMENTS) {
            scheduleSettingsUpdate(strings[54]);
        }
    }

    /**
     * Marks settings as dirty in given type
     * @param type key registry type
     */
    public synchronized void markSettingDirty(KeyRegistry type) {
        refreshSettings(Arrays.asList(new KeyRegistry[]{type}));
    }

    /**
     * Marks given settings dirty
     * @param types key registry types
     */
    public synchronized void refreshSettings(List<KeyRegistry> types) {
        // Marks each listed type dirty and then schedules a single fetch for all of them, even
        // when the list is empty.
        if (shutdown.get()) {
            return;
        }

        for (KeyRegistry type : types) {
            configStore.markDirty(type);
        }

        scheduleSettingsUpdate(strings[18]);
    }

    /**
     * Creates experiment task to schedule updating settings
     * @param reason update reason
     */
    private synchronized void scheduleSettingsUpdate(String reason) {
        // Skipped until the loader holds a session with ExperimentConfig metadata.
        SessionRecord note  = experimentLoader.getCurrentSession();
        if (note == null || !(note.getMetadata() instanceof ExperimentConfig)) {
            return;
        }
        fetchExperiments(new DebugMessageTask(this, reason));
    }

    /**
     * Keeps plugins that are available and whose name matches a recipient; the break adds each
     * plugin at most once, and results follow the plugin list's order.
     */
    private List<Plugin> findSubscribers(List<String> recipients) {
        List<Plugin> subscribe = new ArrayList<>();

        for (Plugin sub : subscribers) {
            if ( !sub.isAvailable()) {
                continue;
            }
            for (String recipient : recipients) {
                if (recipient.contentEquals(sub.getName())) {
                    subscribe.add(sub);
                    break;
                }
            }
        }
        return subscribe;
    }

    /**
     * Finds Plugins and sends data to them if present
     * @param event event
     */
    public synchronized void sendEnrollmentEvent(Event event) {
        // Sends nothing when no plugin is subscribed or the test or variant name is empty. Each
        // subscribed plugin receives the payload for this test and an array naming every
        // participated test from getTestInfos.
        List<Plugin> plugins = findSubscribers(configProvider.getConfig().getPluginNames());
        if (plugins.isEmpty()) {
            return;
        }
        String testId = event.getTestName();
        String variantId = event.getVariantName();
        if (TextUtils.isEmpty(testId) || TextUtils.isEmpty(variantId)) {
            return;
        }
        String uid = strings[10];
        Map<String, String> payload = new HashMap<>();
        payload.put(strings[7], event.getTestName());
        payload.put(strings[5], event.getVariantName());
        payload.put(strings[6], testId + "" + variantId);

        Map<String, ApptimizeTestInfo> extras = getTestInfos();
        List<String> et = new ArrayList<>();
        for (String key : extras.keySet()) {
            ApptimizeTestInfo info = extras.get(key);
            // Only tests the user has participated in go into the array.
            if (info.userHasParticipated()) {
                et.add(info.getTestName() + "" + info.getEnrolledVariantName());
            }
        }
        String[] etArray = et.toArray(new String[et.size()]);
        for (Plugin plugin : plugins) {
            plugin.track(strings[8], payload);
            plugin.trackArray(strings[9], etArray);
        }
    }

    /**
     * Build test info of given Event
     * @param test event
     */
    private ApptimizeTestInfo buildTestInfo(Event test) {
        // Each date is set only when known: the start time when the test has one, the enrollment
        // date when the bucketing store has one for the id. The count stored under the
        // test-and-cycle key in ENROLLMENTS defaults to 0 when absent.
        Long testId = test.getTestId();
        Date startDateLocal = null;
        if (test.getStartTime() != null) {
            startDateLocal = ApptimizeStatus.toDate(test.getStartTime());
        }

        Map<Long, Long> enrolledDates = bucketingStore.getEnrollmentDates();
        Date startDateEnrolled = null;
        if (enrolledDates.containsKey(testId)) {
            startDateEnrolled = ApptimizeStatus.toDate(enrolledDates.get(testId));
        }

        String counterKey = "" + testId + "" + test.getCycle();
        Integer audienceMatchEventsNotSent = (Integer)configStore.get(KeyRegistry.ENROLLMENTS, counterKey);
        int eventsNotSent;
        if (audienceMatchEventsNotSent != null) {
            eventsNotSent = audienceMatchEventsNotSent.intValue();
        }
        else {
            eventsNotSent = 0;
        }

        return new ApptimizeTestInfo(
                test.getTestName(),
                test.getVariantId(),
                test.getVariantCode(),
                test.getVariantName(),
                testId,
                startDateLocal,
                startDateEnrolled,
                bucketingStore.getParticipation(testId),
                test.getCycle(),
                test.getBucket(),
                eventsNotSent,
                getUserId(),
                getAppKey()
        );
    }

    /**
     * Gets test info for all active tests
     * @return unmodifiable map of test names to their test info
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        // The cached map is returned as is. Empty results for a missing session or
        // non-ExperimentConfig metadata are not cached, so the next call builds again. Active
        // tests missing from the config are logged and left out, and tests sharing a name
        // overwrite each other.
        Map<String, ApptimizeTestInfo> infos = testInfoCache.get();
        if (infos != null) {
            Logger.verbose(TAG, strings[28]);
            return infos;
        }

        Map<String, ApptimizeTestInfo> resultMap = new HashMap<>();
        SessionRecord note = experimentLoader.getCurrentSession();
        if (note == null) {
            return Collections.unmodifiableMap(resultMap);
        }

        Metadata metadata  = note.getMetadata();
        if (!(metadata instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(resultMap);
        }

        ExperimentConfig config = (ExperimentConfig)metadata;
        for (Long testId : getActiveTestIds()) {
            Event test = config.findTest(testId);

            if (test == null) {
                Logger.errorTagged(TAG, strings[26] + testId + strings[29]);
                continue;
            }

            ApptimizeTestInfo testInfo = buildTestInfo(test);
            resultMap.put(test.getTestName(), testInfo);
        }

        Logger.verbose(TAG, strings[27]);
        return ApptimizeUtils.setAndReturn(testInfoCache, Collections.unmodifiableMap(resultMap));
    }

    /**
     * Gets instant updates for current state
     * @return instant updates for current state
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdates() {
        // A rule set gets an entry when any of its rules is a variant present in the snapshot or a
        // target whose experiment record the snapshot includes; winner and instant-update fields
        // are filled by the rule set's kind. Empty early results are not cached.
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> iuMap = instantUpdateCache.get();
        if (iuMap != null) {
            Logger.verbose(TAG, strings[51]);
            return iuMap;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> resultMap = new HashMap<>();
        SessionRecord note = experimentLoader.getCurrentSession();
        if (note == null) {
            return Collections.unmodifiableMap(resultMap);
        }

        EventRecord state = experimentLoader.getSnapshot();
        if (state == null) {
            return Collections.unmodifiableMap(resultMap);
        }

        Metadata metadata = note.getMetadata();
        if (!(metadata instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(resultMap);
        }

        ExperimentConfig config = (ExperimentConfig)metadata;

        Collection<Variant> overrides = state.getVariants().values();
        List<ExperimentRecord> includedTests = state.getExperimentRecords();

        for (OverrideRule iu : config.getOverrideRules()) {

            List<Rule> rawRules = iu.getRules();
            if (rawRules == null) {
                continue;
            }
            for (Rule rule : rawRules) {
                // && binds tighter than ||, so each instanceof test guards only its own membership
                // check.
                if (rule instanceof Variant && overrides.contains(rule) ||
                        rule instanceof RuleTarget && includedTests.contains(((RuleTarget)rule).getExperimentRecord())) {
                    String key = iu.getId();
                    ApptimizeInstantUpdateOrWinnerInfo info = new ApptimizeInstantUpdateOrWinnerInfo(
                            iu.isWinner() ? InstantUpdateType.WINNER : InstantUpdateType.INSTANT_UPDATE,
                            iu.isWinner() ? iu.getWinnerTestName() : null,
                            iu.isWinner() ? iu.getId() : null,
                            iu.isInstantUpdate() ? iu.getInstantUpdateName() : null,
                            iu.isInstantUpdate() ? iu.getId() : null,
                            iu.getStartTime(),
                            iu.getEndTime(),
                            getUserId(),
                            getAppKey()
                    );
                    resultMap.put(key, info);
                    // One entry per rule set is enough
                    break;
                }
            }
        }

        Logger.verbose(TAG, strings[50]);
        return ApptimizeUtils.setAndReturn(instantUpdateCache, Collections.unmodifiableMap(resultMap));
    }

    /**
     * Covers every test in the config, not only active ones, keyed by test id; nothing is cached,
     * and both outer and inner maps are unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getEnrollmentMetadata() {
        Map<Long, Map<String, Object>> resultMap = new HashMap<>();
        SessionRecord note = experimentLoader.getCurrentSession();
        if (note == null) {
            return Collections.unmodifiableMap(resultMap);
        }

        Metadata metadata  = note.getMetadata();
        if (!(metadata instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(resultMap);
        }

        ExperimentConfig config = (ExperimentConfig)metadata;
        for (Event test : config.getTests()) {
            Map<String, Object> testData = new HashMap<>();
            testData.put(strings[3], test.getTestId());
            testData.put(strings[4], test.getVariantName());
            testData.put(strings[2], test.getVariantId());
            testData.put(strings[1], test.getTestName());

            resultMap.put(test.getTestId(), Collections.unmodifiableMap(testData));
        }

        return Collections.unmodifiableMap(resultMap);
    }

    /**
     * Changes the user id and resets the per-user state
     * @param userId new user id
     */
    public synchronized void setUserId(String userId) {
        // Does nothing when the id is unchanged, compared null-safely. Otherwise the old
        // snapshot's tests are reported unenrolled first, then the id is stored and passed to the
        // tracker and loader, user-scoped settings are marked dirty for one fetch, and the current
        // snapshot is migrated from no prior state.
        if (! ApptimizeUtils.equalsNullSafe(this.userId, userId)) {
            unenrollAll(experimentLoader.getSnapshot());
            clearCaches();
            this.userId = userId;
            ApptimizeStatus.storeUserId(context, userId);
            eventTracker.setUserId(userId);
            experimentLoader.setSessionId(userId);

            List<KeyRegistry> types = Arrays.asList(new KeyRegistry[]{
                    KeyRegistry.ATTRIBUTES,
                    KeyRegistry.USER_SETTINGS,
                    KeyRegistry.USER_FLAGS,
                    KeyRegistry.USER_PROPERTIES,
                    KeyRegistry.USER_STATE
            });

            refreshSettings(types);
            migrateState(null, experimentLoader.getSnapshot());
        }
    }

    /**
     * Retrieves user id
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Retrieves app key
     * @return app key
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Sets experiment run listener
     * @param listener experiment run listener
     */
    public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListener.set(listener);
    }

    /**
     * Sets test run listener
     * @param listener test run listener
     */
    public void setTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListener.set(listener);
    }

    /**
     * Sets enrollment changed listener
     * @param listener enrollment changed listener
     */
    public void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListener.set(listener);
    }

    /**
     * Adds experiment processed listener
     * @param listener experiment processed listener
     */
    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.add(listener);
    }

    /**
     * Removes experiment processed listener
     * @param listener experiment processed listener
     */
    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    /**
     * Adds metadata state changed listener
     * @param listener metadata state changed listener
     */
    public void addMetadataStateListener(Apptimize.MetadataStateChangedListener listener) {
        metadataStateListeners.add(listener);
    }

    /**
     * Removes metadata state changed listener
     * @param listener metadata state changed listener
     */
    public void removeMetadataStateListener(Apptimize.MetadataStateChangedListener listener) {
        metadataStateListeners.remove(listener);
    }

    final synchronized Set<Long> getActiveTestIds() {
        return experimentLoader.getActiveIds();
    }

    public synchronized Lookup getPropertyStore() {
        return propertyStore;
    }

    /**
     * Retrieves event record for current exp manager
     * @return event record
     */
    public EventRecord getCurrentState () {
        return experimentLoader.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes () {
        return Collections.unmodifiableMap(configStore.getAttributes());
    }

    public synchronized Map<String, Object> getBaseAttributes () {
        // Unlike getAttributes, this map is returned without an unmodifiable wrapper.
        return configStore.getBaseAttributes();
    }

    public synchronized Map<String, Object> getSettingsFor(EntryPredicate entryPredicate) {
        return configStore.getMatching(entryPredicate);
    }

    public synchronized Map<String, Object> getSettingsMap(KeyRegistry type) {
        return configStore.getSettings(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getAttributeSets () {
        return Collections.unmodifiableMap(attributesSource.getAttributeSets());
    }

    public static Map<String, Object> getSettings(ConfigStore configStore, KeyRegistry type) {
        return configStore.getSettings(type);
    }

    /**
     * Forwards to reportPendingCount; negative deltas lower the deferred total.
     */
    void adjustActiveCount(int delta) {
        reportPendingCount(delta);
    }

    public void addListener(SnapshotListener listener) {
        experimentLoader.addListener(listener);
    }

    // The preview server asked for a clean state: drop the forced enrollments and fetch the metadata again
    @Override
    public void reset() {
        clearEnrollments();
        refreshAll(true);
    }

    /**
     * Both caches go back to null, so the next getTestInfos or getInstantUpdates call rebuilds
     * from the current session.
     */
    void clearCaches() {
        Logger.verbose(TAG, strings[43]);
        testInfoCache.set(null);
        instantUpdateCache.set(null);
    }

}
