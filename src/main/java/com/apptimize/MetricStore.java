/*
 * Keeps a versioned ResultsV3 snapshot of experiment result entries and their metrics, loaded and
 * flushed through a SettingsStore with registered handlers. Mutators run synchronized and do
 * nothing once disabled. The entry and metric mutators bump the version by building a new
 * ResultsV3, then report the snapshot checksum through a Proxy bridge. Lifecycle callbacks refresh
 * settings; onStop schedules a flush and onResume sends the checksum. When settings are disabled,
 * replaceEntries routes results through JSON to a fallback sender instead of storing them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MetricStore implements LifecycleListener {
    final static String logTag = MetricStore.class.getSimpleName();

    private final SettingsStore settingsStore;
    private ApptimizeConfig config;

    /**
     * Written only by disable, which sets it to true; every mutator checks it first and returns
     * early.
     */
    private volatile boolean disabled = false;

    /**
     * Built with no registered methods so bridge is never null, even if the reflective lookups in
     * the constructor throw and the richer proxy is never assigned.
     */
    private Proxy bridge = new ProxyBuilder(this).build(null);
    /**
     * Stays null when the constructor's method lookups fail, which is why restoreFromJson checks
     * it before sending.
     */
    private MethodDispatcher fallbackSender;
    ResultsV3 snapshot = new ResultsV3();

    /**
     * Starts at -1 so the first applySnapshot with any version of 0 or more passes the ordering
     * check; negative versions are rejected before the comparison.
     */
    long lastVersion = -1;

    /**
     * Indexed by position: entries serve as log messages and as the names passed to the bridge and
     * fallback sender, so reordering breaks those calls.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public MetricStore(DataStore dataStore, ApptimizeConfig config) {
        this.config = config;
        this.settingsStore = new SettingsStore(this, dataStore, config);

        // The handlers receive this store; they are registered before startSync at the end of the
        // constructor, so loadAll runs with all of them in place.
        this.settingsStore.register(SettingsStore.jsonObjectCodec, new JsonSnapshotHandler(this, config));
        this.settingsStore.register(SettingsStore.longCodec, new LongValueHandler(this));
        this.settingsStore.register(SettingsStore.jsonObjectCodec, new JsonResultsHandler(this, config));

        // A NoSuchMethodException from any lookup stops the chain, leaving bridge as the empty
        // proxy and fallbackSender null; the error is only logged.
        try {
            bridge = new ProxyBuilder(this)
                    .register(strings[0], MetricStore.class.getDeclaredMethod("", long.class))
                    .register(strings[1], MetricStore.class.getDeclaredMethod("", String.class, double.class))
                    .register(strings[2], MetricStore.class.getDeclaredMethod("", String.class, double.class))
                    .build(config.getSettings());

            fallbackSender = new ReflectiveBinder(this)
                    .addMethod(strings[4], MetricStore.class.getDeclaredMethod("", Map.class))
                    .build(config.getSettings());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorTaggedWithThrowable(logTag, strings[3], e);
        }

        startSync();
    }

    @Override
    public long getSnapshotId() {
        // Serializes the snapshot to JSON, converts it to a map and checksums that. A
        // JSONException is logged, reported to telemetry and yields 0, so 0 can mean either that
        // checksum or a failure.
        try {
            return CryptoUtil.checksum(JsonConverter.toMap(snapshot.toJson()));
        } catch (JSONException e) {
            ApptimizeLogger.errorWithThrowable(logTag, strings[20], e);
            config.getTelemetry().report(Events.ERROR, e);
            return 0;
        }
    }

    @Override
    public void startSync() {
        settingsStore.loadAll();
    }

    @Override
    public void onStop() {
        // Settings are refreshed before the flush is scheduled, so the flush sees current
        // settings.
        config.getSettings().refresh();
        settingsStore.scheduleFlush();
    }

    @Override
    public void onResume() {
        config.getSettings().refresh();
        // Sends the current checksum through sendElapsed rather than dispatch.
        bridge.sendElapsed(getSnapshotId());
    }

    synchronized public void disable() {
        disabled = true;
        // The flag is set under the lock, so a mutator already running finishes first and later
        // ones see it.
        settingsStore.disable();
    }

    synchronized protected ResultsV3 getSnapshot() {
        return snapshot;
    }

    synchronized protected long getLastVersion() {
        return lastVersion;
    }

    /**
     * Removes the tracked entries that a sparse update replaces.
     * Results with an older or the same version are ignored.
     */
    synchronized protected void applySnapshot(ResultsV3 sparse) {
        // The disabled check comes before the settings refresh, so a disabled store does no work
        // at all.
        if (disabled) {
            return;
        }

        config.getSettings().refresh();

        // A negative version throws instead of being ignored, unlike the stale cases below.
        if (sparse.getVersion() < 0) {
            throw new IllegalStateException(strings[19]);
        }

        // With lastVersion 5: version 4 logs an error and returns, 5 logs a warning and returns, 6
        // sets lastVersion to 6 and continues.
        if (sparse.getVersion() < lastVersion) {
            ApptimizeLogger.errorTagged(logTag, strings[17]);
            return;
        } else if (sparse.getVersion() == lastVersion) {
            ApptimizeLogger.warning(logTag, strings[18]);
            return;
        } else {
            lastVersion = sparse.getVersion();
        }

        // Collects the experiment ids present in the sparse update; duplicates collapse in the
        // set.
        HashSet<Long> ids = new HashSet<>();
        for (ResultEntry entriesV3 : sparse.getEntries()) {
            ids.add(entriesV3.experiment.getId());
        }

        boolean anyRemoved = false;

        // remove entries which are provided by the sparse version
        List<ResultEntry> nonOverlapping = new ArrayList<>();
        // Splits current entries into those replaced by the sparse update and those kept,
        // preserving order.
        for (ResultEntry entriesV3 : snapshot.getEntries()) {
            if (ids.contains(entriesV3.experiment.getId())) {
                anyRemoved = true;
            } else {
                nonOverlapping.add(entriesV3);
            }
        }

        if (anyRemoved) {
            // store the modified list
            if (snapshot.getVersion() != sparse.getVersion() || !nonOverlapping.equals(snapshot.getEntries())) {
                snapshot = new ResultsV3(
                        snapshot.getEntryMap(),
                        nonOverlapping,
                        snapshot.getVersion() == sparse.getVersion() && nonOverlapping.isEmpty() ?
                                snapshot.getVersion() :
                                (snapshot.getVersion() + 1));
            }
        }

        // Dispatched even when nothing was removed, so listeners always get the checksum after an
        // accepted update.
        bridge.dispatch(getSnapshotId());
    }

    synchronized protected void deleteEntry(long entryId) {
        // Logged before the disabled check, so deletions are recorded even on a disabled store.
        EventLogger.logWithStack(strings[11], entryId);

        if (disabled) {
            return;
        }

        // An id missing from the entry map returns without bumping the version or calling the
        // bridge.
        ResultEntry experiment = snapshot.getEntryMap().get(entryId);
        EventLogger.logEvent(strings[13], experiment);

        if (experiment == null) {
            return;
        }

        // Marks the shared entry object in place; bumpVersion then wraps the same map and list
        // under a new version.
        experiment.markRemoved();
        bumpVersion();
        bridge.call(strings[12], getSnapshotId(), entryId);
    }

    synchronized protected void addToMetric(String key, double amount) {
        if (disabled) {
            return;
        }

        // Applies to every entry in the map; with an empty map only the version bump and bridge
        // call happen.
        for (ResultEntry entriesV3 : snapshot.getEntryMap().values()) {
            ApptimizeLogger.verboseTagged(logTag, strings[15] + entriesV3.experiment.getName() + strings[14]);
            entriesV3.metrics.addValue(key, amount);
        }
        bumpVersion();
        bridge.call(strings[16], getSnapshotId(), key, amount);
    }

    synchronized protected void setMetric(String key, double value) {
        if (disabled) {
            return;
        }

        for (ResultEntry entriesV3 : snapshot.getEntryMap().values()) {
            ApptimizeLogger.verboseTagged(logTag, strings[9] + entriesV3.experiment.getName() + strings[8]);
            entriesV3.metrics.setValue(key, value);
        }
        bumpVersion();
        bridge.call(strings[10], getSnapshotId(), key, value);
    }

    synchronized void recordActivation(long testId) {
        ResultEntry entry = snapshot.getEntryMap().get(testId);
        // The lookup happens before the disabled check, but a disabled store or unknown id still
        // returns before any change.
        if (disabled || entry == null) {
            return;
        }
        entry.markParticipated();
        bumpVersion();
        bridge.dispatch(getSnapshotId());
    }

    synchronized private void bumpVersion() {
        // Shares the current map and list and adds one to the version, e.g. 7 becomes 8; callers
        // already hold the lock, which is reentrant.
        snapshot = new ResultsV3(snapshot.getEntryMap(), snapshot.getEntries(), snapshot.getVersion() + 1);
    }

    synchronized protected void replaceEntries(Map<Long, ResultEntry> entryMap, List<ResultEntry> entryList) {
        // A null argument keeps the current map or list, so callers can replace just one of them.
        if (entryMap == null) {
            entryMap = snapshot.getEntryMap();
        }

        if (entryList == null) {
            entryList = snapshot.getEntries();
        }

        // With settings enabled the new data becomes the snapshot at version + 1 and a flush is
        // scheduled; otherwise it is serialized with version -1 and handed to restoreFromJson.
        if (config.getSettings().isEnabled()) {
            long version = snapshot.getVersion() + 1;
            snapshot = new ResultsV3(entryMap, entryList, version);

            if (config.getSettings().isEnabled()) {
                settingsStore.scheduleFlush();
            }
        } else {
            try {
                restoreFromJson(JsonConverter.toMap(new ResultsV3(entryMap, entryList, -1).toJson()));
            } catch (JSONException e) {
                ApptimizeLogger.warning(logTag, strings[5]);
                config.getTelemetry().report(Events.ERROR, e);
            }
        }
    }

    synchronized private void restoreFromJson(Map<Object, Object> resultsJson) {
        // With settings enabled the map is parsed back into ResultsV3 and stored through
        // replaceEntries; a parse failure is logged and reported and nothing is stored.
        if (config.getSettings().isEnabled()) {
            try {
                ResultsV3 restored = ResultsV3.fromJson(JsonConverter.toJson(resultsJson), config);
                replaceEntries(restored.getEntryMap(), restored.getEntries());
                return;
            } catch (JSONException e) {
                ApptimizeLogger.warning(logTag, strings[7]);
                config.getTelemetry().report(Events.ERROR, e);
                return;
            }
        }

        // settings are disabled: hand the raw results to the fallback sender
        if (fallbackSender != null) {
            fallbackSender.send(strings[6], resultsJson);
        }
    }

    // Strings are stored XOR-masked with a five-step key.
    private static String decode(String encoded) {
        // Same XOR step as the other decode helpers but with its own five masks, chosen by index
        // mod 5; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 111;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
