/*
 * Tracks which session state is current, turns experiment configurations into an applied snapshot
 * of variants, parameters, goals and records, and mirrors that snapshot over a named-call bridge.
 * Submitted events become SessionRecords that, when shouldReplace allows, pass through the
 * preprocessor chain in dispatchRemote. uploadAndPublish later feeds the stored record's config
 * through dispatchLocal, and evaluateExperiments runs the rule pipelines, stores exclusions, swaps
 * the snapshot and posts results. Three SessionState references matter: baseState, a defaultState
 * loaded from a fallback store, and currentState, which points at one of them; isOverrideActive is
 * true whenever currentState is not baseState. Snapshot changes reach listeners through tasks
 * handed to the environment's executor.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * checksum is the one LifecycleListener override with a body; onStart, onPause and onStop do
 * nothing.
 */
public class ExperimentManager implements LifecycleListener {
    static final String TAG;
    private final ApptimizeConfig config;
    /**
     * Sends named calls with argument arrays; each send in this class puts the current checksum
     * first.
     */
    private final Proxy bridge;
    private final DataStore loader;
    private final ExperimentPublisher publisher;
    private final Sink stateStore;
    private final MetricsFilter filter;
    private final List<Preprocessor> extractors;
    /**
     * Loaded from the fallback store with its flag set to true; it becomes current when it holds a
     * session at construction or when reportSuccess runs.
     */
    private final SessionState defaultState;
    /**
     * The caller's state, made current again by restoreBaseline; submitEvent writes into it while
     * an override is active.
     */
    private final SessionState baseState;
    private final String appId;
    private final String deviceId;
    /**
     * Latest applied snapshot, null until the first one is stored; each replacement uses getAndSet
     * so the previous value can be passed to notifySnapshotChange.
     */
    private AtomicReference<EventRecord> snapshot = new AtomicReference();
    private Clock clock;
    /**
     * Read by the Splitter in runEvaluationPipeline together with appId; setSessionId may change
     * it between evaluations.
     */
    private String sessionKey;
    /**
     * Counts onRefresh calls made while the default state is current; reportSuccess resets it to
     * zero.
     */
    private AtomicInteger refreshCount = new AtomicInteger(0);
    /**
     * Copy-on-write, so code iterating it sees a fixed copy even if addListener runs at the same
     * time.
     */
    List<SnapshotListener> listeners = new CopyOnWriteArrayList();
    /**
     * The identity of the held object matters: isOverrideActive compares it with baseState by
     * reference.
     */
    private AtomicReference<SessionState> currentState = new AtomicReference();
    private static final String[] strings;

    public ExperimentManager(SessionState baseState, DataStore defaultStore, DataStore fallbackStore, List<Preprocessor> extractors, ExperimentPublisher publisher, Sink snapshotStore, MetricsFilter filter, String appKey, String sessionId, String deviceKey, ApptimizeConfig config, Clock clock) {
        // currentState starts at baseState, so isOverrideActive is false until defaultState takes
        // over below.
        this.currentState.set(baseState);
        this.baseState = baseState;
        this.loader = defaultStore;
        this.extractors = extractors;
        this.publisher = publisher;
        this.stateStore = snapshotStore;
        this.filter = filter;
        this.appId = appKey;
        this.deviceId = deviceKey;
        this.config = config;
        this.clock = clock;
        this.setSessionId(sessionId);
        Logger.info(TAG, strings[13]);
        this.defaultState = new SessionState(fallbackStore, config, true);
        // A fallback store that yields a session makes the default state current at once; the
        // state returned by setAndReturn is then refreshed.
        if(this.defaultState.getSession() != null) {
            SessionState current = ApptimizeUtils.setAndReturn(this.currentState, this.defaultState);
            current.refresh();
        }

        // Proxy built without registrations; it stays as the bridge when the reflective lookups
        // below throw NoSuchMethodException.
        Proxy proxy = new ProxyBuilder(this).build(config.getOptions());

        try {
            // A NoSuchMethodException from any of the three lookups abandons the whole chain,
            // leaving the unregistered proxy in place.
            proxy = (new ProxyBuilder(this)).register(strings[15], ExperimentManager.class.getDeclaredMethod("", new Class[]{Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class})).register(strings[12], ExperimentManager.class.getDeclaredMethod("", new Class[0])).register(strings[16], ExperimentManager.class.getDeclaredMethod("", new Class[]{Map.class})).build(config.getOptions());
        } catch (NoSuchMethodException ex) {
            Logger.errorTaggedWithThrowable(TAG, strings[14], ex);
        }

        this.bridge = proxy;
        this.setSessionId(sessionId);
    }

    @Override
    public synchronized long checksum() {
        // Folds the checksum of the snapshot's variant ids and then that of its keys into one
        // Adler-32 value; swapping the two updates changes the result, and with no snapshot the
        // checksums of two empty sets are still folded in.
        Adler32 checksum = new Adler32();
        Set activeExperiments = new HashSet();
        Set activeVariants = new HashSet();
        EventRecord snapshot = this.snapshot.get();
        if(snapshot != null) {
            activeExperiments = snapshot.getVariantIds();
            activeVariants = snapshot.getKeys();
        }

        CryptoUtil.updateWithLong(checksum, CryptoUtil.checksum(activeExperiments));
        CryptoUtil.updateWithLong(checksum, CryptoUtil.checksum(activeVariants));
        return checksum.getValue();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    public synchronized void submitEvent(ExperimentConfig config, String phase, String actionPath, ResultsV3 results, Set<Long> activeVariants, boolean needsRefresh, EvalContext evalContext, Callback callback) {
        // Events are only evaluated while baseState is current; submitEventChecked receives
        // isFinal false, so shouldReplace decides whether the chain runs.
        if(!this.isOverrideActive()) {
            this.submitEventChecked(config, phase, actionPath, false, results, activeVariants, needsRefresh, evalContext, callback);
        } else {
            // While an override is active the event only replaces baseState's session, built with
            // its last flag false unlike submitEventChecked's record, and the callback fires
            // without evaluation; restoreBaseline later reads this session when it makes baseState
            // current.
            SessionRecord session = new SessionRecord(this.deviceId, phase, actionPath, this.config.getEnvironment().getAppVersion(), this.config.getEnvironment().getSdkVersion(), config, activeVariants, ApptimizeUtils.getLabel(), false);
            this.baseState.setSession(session);
            callback.onSuccess();
        }

    }

    public EventRecord getSnapshot() {
        return this.snapshot.get();
    }

    public synchronized void uploadAndPublish(final ResultsV3 resultSet, final Set<Long> activeVariants, final boolean needsRefresh, final EvalContext evalContext, final Callback completion) {
        // Works on whichever state is current at entry; that same state object is captured in
        // EvaluationCallback.
        SessionState state = this.currentState.get();
        SessionRecord sessionRecord = state.getSession();
        // No stored session means nothing to upload, so completion succeeds straight away.
        if(sessionRecord == null) {
            Logger.debugTagged(TAG, strings[1]);
            completion.onSuccess();
        } else {
            final Metadata metadata = sessionRecord.getConfig();
            // An experiment config is evaluated through EvaluationCallback; any other metadata
            // makes the manager reload the snapshot from the data store first.
            if(metadata instanceof ExperimentConfig) {
                this.dispatchLocal(metadata, new EvaluationCallback(this, state, metadata, resultSet, sessionRecord, activeVariants, needsRefresh, evalContext, completion));
            } else {
                // Disk writes are permitted on this thread only for the read, and the previous
                // policy is restored in finally even if the read throws.
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

                EventRecord receipt;
                try {
                    receipt = SnapshotReader.read(this.loader.load(), this.config);
                    // Listeners are told of the reload with source LOCAL before the chain is
                    // dispatched.
                    this.notifySnapshotChange(this.snapshot.getAndSet(receipt), receipt, ChangeSource.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }

                this.dispatchLocal(metadata, new ReloadCallback(this, completion));
            }
        }

    }

    synchronized void processPending(SessionState state, Metadata metadata, ResultsV3 result, SessionRecord record, Set<Long> activeVariants, boolean showHotfixes, EvalContext context) {
        SessionRecord session = state.getSession();
        // Results are applied only when they are not older than the state's stored session: stored
        // id 7 with metadata id 5 skips, while metadata id 7 or 9 evaluates; with no stored
        // session, evaluation always runs.
        if(session == null || session.getConfig().getId() <= metadata.getId()) {
            this.evaluateExperiments((ExperimentConfig)metadata, result, record, activeVariants, showHotfixes, context);
        }

    }

    void flush() {
        // Commits whichever of baseState or defaultState is current, the only two values
        // currentState is ever given.
        this.currentState.get().commit();
    }

    void processPending() {
        this.onRefresh();
    }

    public void setSessionId(String sessionId) {
        this.sessionKey = sessionId;
    }

    /**
     * Both builders wrap the callback with the same chain and metadata and differ only in the
     * wrapper class, used by the remote and local dispatch paths respectively.
     */
    static Callback buildRequestHandler(Metadata metadata, PreprocessorChain chain, Callback callback) {
        return new ChainedCallback(chain, callback, metadata);
    }

    static Callback buildAsyncHandler(Metadata metadata, PreprocessorChain chain, Callback callback) {
        return new LocalChainedCallback(chain, callback, metadata);
    }

    private void dispatchRemote(Metadata metadata, Callback callback) {
        // A fresh chain over the extractors is built for each dispatch, and its handler's
        // onSuccess is invoked at once instead of waiting for an outside callback.
        buildRequestHandler(metadata, PreprocessorChain.of(this.extractors), callback).onSuccess();
    }

    private void dispatchLocal(Metadata metadata, Callback callback) {
        buildAsyncHandler(metadata, PreprocessorChain.of(this.extractors), callback).onSuccess();
    }

    void onRefresh() {
        // Acts only when options are enabled and the default state is current. The first such call
        // refreshes defaultState, the second restores the baseline, and later calls do nothing
        // until reportSuccess resets the counter; after the second call currentState is baseState,
        // so the override check fails from then on.
        if(this.config.getOptions().isEnabled() && this.isOverrideActive()) {
            SessionState currentState = this.currentState.get();
            if(currentState == this.defaultState) {
                int count = this.refreshCount.incrementAndGet();
                if(count == 1) {
                    this.defaultState.refresh();
                } else if(count == 2) {
                    this.restoreBaseline();
                }

            }
        }
    }

    public void reportSuccess(final ExperimentConfig config) {
        // Resets the refresh counter so onRefresh's two-step sequence starts over for this
        // configuration.
        this.refreshCount.set(0);
        SessionState defaultSessionSnapshot = ApptimizeUtils.setAndReturn(this.currentState, this.defaultState);
        Logger.info(TAG, strings[9]);
        // The state returned by setAndReturn is refreshed and then committed, in that order.
        defaultSessionSnapshot.refresh();
        defaultSessionSnapshot.commit();
        // Tracking happens before serialization, so it is recorded even if converting the config
        // for the bridge send below fails.
        this.publisher.trackEventDefault(config, "", null, true);

        try {
            // Sends the checksum with the config as a plain map; a conversion error is logged and
            // reported as a parse error instead of propagating.
            this.bridge.send(strings[11], new Object[]{Long.valueOf(this.checksum()), JsonConverter.toMap(config.toJson())});
        } catch (JSONException ex) {
            Logger.warningTaggedWithThrowable(TAG, strings[10], ex);
            this.config.getErrorReporter().report(Events.PARSE_ERROR, ex);
        }

    }

    public void restoreBaseline() {
        // defaultState is refreshed even though baseState becomes current on the next line.
        this.defaultState.refresh();
        SessionState baseSessionSnapshot = ApptimizeUtils.setAndReturn(this.currentState, this.baseState);
        SessionRecord baseSession = baseSessionSnapshot.getSession();
        final Metadata baseConfig = baseSession != null?baseSession.getConfig():null;
        // Tracking runs only when the base session exists and holds an experiment config; a null
        // baseConfig fails instanceof, so no separate null check is needed.
        if(baseConfig instanceof ExperimentConfig) {
            this.publisher.trackEventDefault((ExperimentConfig)baseConfig, baseSession.getPhase(), baseSession.getActionPath(), true);
        }

        // The bridge receives the checksum and a one-element array holding null in place of a
        // config.
        this.bridge.send(strings[17], new Object[]{Long.valueOf(this.checksum()), new Object[]{null}});
    }

    public void applyConfigMap(Map<Object, Object> snapshot) {
        ExperimentConfig exp = null;

        try {
            // A null map clears the override and returns to baseState; any other map is parsed as
            // an experiment config.
            if(snapshot == null) {
                this.restoreBaseline();
                return;
            }

            exp = ExperimentConfig.fromJson(JsonConverter.toJson(snapshot), this.config);
        } catch (JSONException ex) {
            Logger.warningTaggedWithThrowable(TAG, strings[4], ex);
            this.config.getErrorReporter().report(Events.PARSE_ERROR, ex);
        }

        // A parse failure leaves exp null, so nothing is applied and the current state is kept.
        if(exp != null) {
            this.reportSuccess(exp);
        }

    }

    synchronized void submitEventChecked(final ExperimentConfig config, String eventName, String eventData, boolean isFinal, final ResultsV3 results, final Set<Long> activeVariants, final boolean needsRefresh, final EvalContext evalContext, final Callback completion) {
        SessionState state = this.currentState.get();
        SessionRecord snapshot = state.getSession();
        // The record is built before the comparison so shouldReplace can check its id, phase and
        // descriptor against the stored session.
        SessionRecord newRecord = new SessionRecord(this.deviceId, eventName, eventData, this.config.getEnvironment().getAppVersion(), this.config.getEnvironment().getSdkVersion(), config, activeVariants, ApptimizeUtils.getLabel(), true);
        if(isFinal || shouldReplace(snapshot, newRecord)) {
            int expId = config.getId();
            // FilterCallback receives the state seen at entry and the experiment id together with
            // the new record and results.
            this.dispatchRemote(config, new FilterCallback(this, state, expId, completion, newRecord, config, results, activeVariants, needsRefresh, evalContext));
        } else {
            // the stored record, evaluated and never older, stands for the new one
            completion.onSuccess();
        }

    }

    /**
     * Converts each variant to its JSON form as a plain map under the same key; an empty input
     * gives an empty map.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, Variant> variantEntries) throws JSONException {
        Map rawMap = new HashMap();
        Iterator iterator = variantEntries.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            rawMap.put(entry.getKey(), JsonConverter.toMap(((Variant)entry.getValue()).toJson()));
        }

        return rawMap;
    }

    /**
     * Reverses toRawMap, parsing each plain map back into a variant with the config.
     */
    private Map<String, Variant> fromRawMap(Map<String, Map<Object, Object>> rawMap) throws JSONException {
        Map variantEntries = new HashMap();
        Iterator iterator = rawMap.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();

            try {
                variantEntries.put(entry.getKey(), VariableParser.parse(JsonConverter.toJson((Map)entry.getValue()), this.config));
            } catch (ClassCastException ex) {
                // An entry of the wrong type surfaces as JSONException, so callers handle a single
                // failure type.
                throw new JSONException(ex.getMessage());
            }
        }

        return variantEntries;
    }

    /**
     * Rebuilds a snapshot from plain maps and lists received over the bridge and stores it with
     * source REMOTE; unlike applySnapshot it sends nothing back. A parse or rule failure is logged
     * and reported, and the previous snapshot stays because the swap is the last step in the try.
     */
    private synchronized void applyRawSnapshot(Map<Object, Object> rawSession, Map<String, Map<Object, Object>> rawVariants, Map<String, Map<Object, Object>> rawParameters, Map<String, Long> rawGoals, Set<Long> activeVariants, Set<String> activeGoals, List<Object> rawExperiments) {
        try {
            SessionRecord session = SessionRecord.fromJson(JsonConverter.toJson(rawSession), this.config);
            EventRecord receipt = new EventRecord(session, this.fromRawMap(rawVariants), this.fromRawMap(rawParameters), rawGoals, activeVariants, activeGoals, ExperimentRecord.fromJson(JsonConverter.toJsonArray(rawExperiments)));
            this.notifySnapshotChange(this.snapshot.getAndSet(receipt), receipt, ChangeSource.REMOTE);
        } catch (JSONException ex) {
            Logger.warningTaggedWithThrowable(TAG, strings[5], ex);
            this.config.getErrorReporter().report(Events.PARSE_ERROR, ex);
        } catch (RuleException ex) {
            Logger.warningTaggedWithThrowable(TAG, strings[6], ex);
            this.config.getErrorReporter().report(Events.PARSE_ERROR, ex);
        }

    }

    private synchronized void applySnapshot(SessionRecord session, Map<String, Variant> variants, Map<String, Variant> parameters, Map<String, Long> goals, Set<Long> activeVariants, Set<String> activeGoals, List<ExperimentRecord> activeExperiments) {
        EventRecord receipt = new EventRecord(session, variants, parameters, goals, activeVariants, activeGoals, activeExperiments);
        // The snapshot is swapped and listeners notified before serialization, so a conversion
        // error only skips the bridge send.
        this.notifySnapshotChange(this.snapshot.getAndSet(receipt), receipt, ChangeSource.LOCAL);

        try {
            // Argument order is checksum, session, variants, parameters, goals, active variants,
            // active goals and experiment records, matching applyRawSnapshot's parameter order
            // after the checksum.
            this.bridge.send(strings[2], new Object[]{Long.valueOf(this.checksum()), JsonConverter.toMap(session.toJson()), toRawMap(variants), toRawMap(parameters), goals, activeVariants, activeGoals, JsonConverter.toList(ExperimentRecord.toJsonArray(activeExperiments))});
        } catch (JSONException ex) {
            Logger.warningTaggedWithThrowable(TAG, strings[3], ex);
            this.config.getErrorReporter().report(Events.PARSE_ERROR, ex);
        }

    }

    synchronized void evaluateExperiments(ExperimentConfig config, ResultsV3 results, SessionRecord session, Set<Long> activeVariants, boolean showHotfixes, EvalContext evalContext) {
        // The entries are copied so that appending updates below leaves the list returned by
        // getEntries unchanged.
        ArrayList decoratedResultSet = new ArrayList(results.getEntries());
        Map updates = results.getUpdates();
        // The filter must take this config's metrics before getValues is read on the next line.
        this.filter.update(config.getMetrics(), evalContext);
        // Every condition below sees the filter values, the clock's current time and this config's
        // id.
        EvalContext decoratedEval = evalContext.withValues(this.filter.getValues()).withTimestamp(this.clock.now()).withExperimentId(config.getId());
        // Output containers filled by the pipelines; both pipelines write into goalSnapshot and
        // activeExperimentSet.
        HashMap variantSnapshot = new HashMap();
        HashMap parameterSnapshot = new HashMap();
        HashMap goalSnapshot = new HashMap();
        HashMap decoratedVariants = new HashMap();
        HashSet activeVariantSet = new HashSet();
        ArrayList activeExperimentSet = new ArrayList();
        ExclusionSet exclusions = ExclusionSet.create();
        // True when any top-level condition of the config is false or undecided (null); it then
        // blocks events that would qualify only through their plain conditions.
        boolean goalMatched = !allMatch(config.getConditions(), decoratedEval);
        // The legacy pipeline runs when no variants are active or hotfixes are requested; it fills
        // parameterSnapshot, not variantSnapshot.
        if(activeVariants.isEmpty() || showHotfixes) {
            runLegacyPipeline(config, parameterSnapshot, goalSnapshot, activeExperimentSet, decoratedEval, this.config);
        }

        // Names collected by visiting the config with the active variants become the active goal
        // set stored in the snapshot.
        Set activeIds = collectKeys(config, activeVariants, decoratedEval);
        runEvaluationPipeline(config, updates, decoratedVariants, variantSnapshot, activeVariantSet, goalSnapshot, activeExperimentSet, exclusions, activeVariants, decoratedEval, this.appId, this.sessionKey, this.config);
        Iterator eventIterator = config.getEvents().iterator();

        while(eventIterator.hasNext()) {
            EventDefinition event = (EventDefinition)eventIterator.next();
            // An event's record is added if any override condition is true, or if all its
            // conditions hold and goalMatched is false. Example: override conditions evaluating
            // false and null with plain conditions true and true add the record only when the
            // config's own conditions all held.
            if(anyMatch(event.getOverrideConditions(), decoratedEval) || allMatch(event.getConditions(), decoratedEval) && !goalMatched) {
                activeExperimentSet.add(event.getRecord());
            }
        }

        Iterator updateIterator = updates.entrySet().iterator();

        // Updates for experiments the main pipeline did not emit are appended to the result
        // entries; emitted ones are left out.
        while(updateIterator.hasNext()) {
            Map.Entry update = (Map.Entry)updateIterator.next();
            Long experimentId = (Long)update.getKey();
            if(!decoratedVariants.containsKey(experimentId)) {
                decoratedResultSet.add(update.getValue());
            }
        }

        // Exclusions reach the store before the snapshot swap and before results are posted.
        this.stateStore.accept(exclusions.build());
        this.applySnapshot(session, variantSnapshot, parameterSnapshot, goalSnapshot, activeVariantSet, activeIds, activeExperimentSet);
        this.reportStateUpdate(new ResultsV3(decoratedVariants, decoratedResultSet, -1L));
        Logger.verboseTagged(TAG, strings[7] + activeIds);
        Logger.infoTagged(TAG, strings[8]);
    }

    /**
     * Returns true at the first condition evaluating to TRUE; false and null results are skipped
     * and an empty list gives false. Unlike allMatch, it expects a non-null list.
     */
    private static boolean anyMatch(List<Condition> conditions, EvalContext context) {
        Iterator iterator = conditions.iterator();

        Boolean result;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            Condition cond = (Condition)iterator.next();
            result = cond.evaluate(context);
        } while(result == null || !result.booleanValue());

        return true;
    }

    /**
     * A null or empty list counts as matched; the first false or null result ends with false, so
     * an undecided condition counts as a failure.
     */
    private static boolean allMatch(List<Condition> conditions, EvalContext context) {
        if(conditions == null) {
            return true;
        } else {
            Iterator iterator = conditions.iterator();

            Boolean result;
            do {
                if(!iterator.hasNext()) {
                    return true;
                }

                Condition cond = (Condition)iterator.next();
                result = cond.evaluate(context);
            } while(result != null && result.booleanValue());

            return false;
        }
    }

    /**
     * The NameCollector gets the same VariantFilter and RuleEvaluator instances the visitor runs,
     * so it can read the state they build during the visit; the names are complete once accept
     * returns.
     */
    private static Set<String> collectKeys(ExperimentConfig config, Set<Long> activeVariants, EvalContext evalContext) {
        NameCollector nameCollector = new NameCollector();
        VariantFilter variantFilter = new VariantFilter(activeVariants);
        nameCollector.variantFilter = variantFilter;
        RuleEvaluator ruleEvaluator = new RuleEvaluator(evalContext);
        nameCollector.ruleEvaluator = ruleEvaluator;
        CollectingVisitor visitor = new CollectingVisitor(nameCollector);
        visitor.add(variantFilter);
        visitor.add(ruleEvaluator);
        config.accept(visitor);
        return nameCollector.names;
    }

    /**
     * Results are passed to the StateTracker and to a pair of the ResultCollector and the
     * ExclusionRecorder, which writes into the caller's ExclusionSet.
     */
    private static void runEvaluationPipeline(ExperimentConfig config, Map<Long, ResultEntry> filteredInput, Map<Long, ResultEntry> emitted, Map<String, Variant> finalVariants, Set<Long> experimentsDetected, Map<String, Long> testIdsByKey, List<ExperimentRecord> records, ExclusionSet qualifiedSet, Set<Long> activeVariants, EvalContext evalContext, String appKey, String sessionKey, ApptimizeConfig apptimizeConfig) {
        ResultCollector resultCollector = new ResultCollector(filteredInput, emitted, experimentsDetected, finalVariants, testIdsByKey, records, apptimizeConfig);
        StateTracker exclusionStateTracker = new StateTracker(null);
        ExclusionRecorder exclusionStateStore = new ExclusionRecorder(qualifiedSet);
        SinkPair mergedSink = new SinkPair(exclusionStateTracker, new SinkPair(resultCollector, exclusionStateStore));
        RuleEvaluator ruleEvaluator = new RuleEvaluator(evalContext);
        ActionLabelAppender actionLabelAppender = new ActionLabelAppender();
        Distributor distributor = new Distributor();
        VariantFilter variantFilter = new VariantFilter(activeVariants);
        ActionTracker actionTracker = new ActionTracker();
        // Stages are added in the order rule evaluator, variant filter, label appender,
        // distributor, action tracker.
        Splitter splitter = new Splitter(appKey, sessionKey, mergedSink);
        splitter.add(ruleEvaluator);
        splitter.add(variantFilter);
        splitter.add(actionLabelAppender);
        splitter.add(distributor);
        splitter.add(actionTracker);
        // The cross-links share single instances between stages and sinks, and all must be set
        // before config.accept starts the visit.
        distributor.actionLabelAppender = actionLabelAppender;
        distributor.ruleEvaluator = ruleEvaluator;
        distributor.variantFilter = variantFilter;
        actionLabelAppender.splitter = splitter;
        exclusionStateTracker.ruleEvaluator = ruleEvaluator;
        exclusionStateTracker.variantFilter = variantFilter;
        exclusionStateTracker.distributor = distributor;
        exclusionStateStore.distributor = distributor;
        resultCollector.actionTracker = actionTracker;
        resultCollector.distributor = distributor;
        // Every map, set and list the caller passed in is filled during this one visit.
        config.accept(splitter);
    }

    /**
     * A smaller visit in which the LegacyCollector reads from the same RuleEvaluator and
     * ActionTagTracker added to the ForwardingVisitor; its variant map argument receives
     * evaluateExperiments' parameter snapshot.
     */
    private static void runLegacyPipeline(ExperimentConfig config, Map<String, Variant> variantSnapshot, Map<String, Long> testIdsByKey, List<ExperimentRecord> records, EvalContext evalContext, ApptimizeConfig apptimizeConfig) {
        LegacyCollector legacyCollector = new LegacyCollector(variantSnapshot, testIdsByKey, records, apptimizeConfig);
        ActionTagTracker actionTagTracker = new ActionTagTracker();
        legacyCollector.actionTagTracker = actionTagTracker;
        RuleEvaluator ruleEvaluator = new RuleEvaluator(evalContext);
        legacyCollector.ruleEvaluator = ruleEvaluator;
        config.accept(new ForwardingVisitor(legacyCollector).add(ruleEvaluator).add(actionTagTracker));
    }

    /**
     * Replacement is needed when there is no stored record, the new config id is higher, the
     * stored config is not an experiment config, or the phase or descriptor differs. Example:
     * stored id 4 and new id 4 with equal phase and descriptor gives false; new id 5 gives true at
     * the id check, and a lower id still replaces when its phase differs.
     */
    private static boolean shouldReplace(SessionRecord snapshot, SessionRecord newRecord) {
        if(snapshot == null) {
            return true;
        } else if(newRecord.getConfig().getId() > snapshot.getConfig().getId()) {
            return true;
        } else if(!(snapshot.getConfig() instanceof ExperimentConfig)) {
            return true;
        } else if(!newRecord.getPhase().equals(snapshot.getPhase())) {
            return true;
        } else {
            return !newRecord.getDescriptor().equals(snapshot.getDescriptor());
        }
    }

    public synchronized void addListener(SnapshotListener listener) {
        this.listeners.add(listener);
    }

    private synchronized void reportStateUpdate(final ResultsV3 results) {
        // Results are handed to the environment's executor on the shared pool, and the bridge is
        // then sent the new checksum from this thread.
        this.config.getEnvironment().execute(ExecutorHolder.threadPool, new ResultsPostTask(this, results));
        this.bridge.send(strings[0], new Object[]{Long.valueOf(this.checksum())});
    }

    private synchronized void scheduleRefresh() {
        this.config.getEnvironment().execute(ExecutorHolder.threadPool, this::onRefresh);
    }

    private synchronized void notifySnapshotChange(EventRecord oldValue, EventRecord newValue, ChangeSource action) {
        // The old value is null for the first snapshot; listeners are reached through a task given
        // to the environment's executor, not by direct calls here.
        this.config.getEnvironment().execute(ExecutorHolder.threadPool, new SyncDispatchTask(this, oldValue, newValue, action));
    }

    final boolean isOverrideActive() {
        // Reference comparison: a different SessionState with equal content still counts as an
        // override.
        return this.currentState.get() != this.baseState;
    }

    public SessionRecord getCurrentSession() {
        // Null when the current state holds no session.
        return this.currentState.get().getSession();
    }

    public synchronized Set<Long> getActiveIds() {
        EventRecord record = this.snapshot.get();
        // With no snapshot yet, an empty immutable set is returned instead of null.
        return record != null?record.getVariantIds():Collections.emptySet();
    }

    static {
        // Strings are stored XOR-encoded with a repeating five-value key and decoded once at class load.
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each entry is transformed character by character into a parallel array, so strings[n]
        // corresponds to the nth encoded entry.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 11;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 45;
                        break;
                    default:
                        key = 69;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interned so equal decoded values share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // TAG is set last in class initialization, after strings is assigned.
        TAG = ExperimentManager.class.getSimpleName();
    }
}
