/*
 * Tracks activities, views reached through ViewReference keys, and other component objects. For
 * each key it builds, on first request, one ViewExtension and one BindingList rooted at an
 * Experiment, and keeps both in three ViewCache instances. The constructor links the property
 * registry, node factory, variant manager and listeners, and schedules a state update at once if
 * the experiment manager already holds a state. Lifecycle-style methods pass cached bindings to
 * ExperimentManager2 to store or upload, and hand follow-up work to the executor as tasks.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewTracker {

    HookDispatcher dispatcher;

    /**
     * Fixed at construction and read by isActivityAllowed.
     */
    final boolean filterEnabled;

    /**
     * Each cache maps its key to a ViewExtension and, separately, to a binding list. Both are
     * filled lazily by the getOrCreate and get...Bindings methods for that kind of key.
     */
    final ViewCache<Activity> activityCache = new ViewCache<Activity>(true);
    final ViewCache<Object> objectCache = new ViewCache<Object>(true);
    ViewCache<ViewReference> viewCache = new ViewCache<ViewReference>(false);

    /**
     * Filled by mapActivity with each key's admission result. As a WeakHashMap, it drops an entry
     * once its key is no longer strongly reachable.
     */
    final Map<Object, Boolean> enabledByKey = new WeakHashMap<Object, Boolean>();

    final EventDispatcher executor;

    final ExperimentManager2 manager;

    PropertyRegistry registry;
    final StyleSink styleSink;

    final NodeFactory nodeFactory;
    ViewState viewState = ViewState.create();

    private TrackerVariantSource variantSource = null;

    ImageLoader imageLoader;

    static final String TAG = ActivityViewTracker.class.getSimpleName();

    static final String[] STRINGS;

    // strings are kept XOR-masked and decoded when the class is loaded
    static {
        String[] encoded = { "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    /**
     * Each character is XORed with a mask picked by its index modulo 5 from the five values below,
     * so the masks repeat every five characters. For example, index 7 gives 7 % 5 = 2 and uses
     * 125. The result is interned, so equal decoded strings share one instance.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Public and mutable. When true, the loops in collectViewData and getViewObjects stop after
     * their first element, and the constructor flips BaseTask.flag.
     */
    public static boolean debug = false;

    final VariantManager variantManager;

    /**
     * Gets Resources from the image loader once and registers every binding module into the
     * registry. The constructor calls it after the registry has been given the node factory.
     */
    private static void initModules(PropertyRegistry registry, ImageLoader imageLoader) {

        Resources resources = imageLoader.getResources();

        ResourceBindings.register(registry, resources);

        ResourceEnvironmentBindings.register(registry, resources, imageLoader);

        ViewBindings.register(registry);
        ViewGroupBindings.register(registry);
        LayoutRegistrar.register(registry);
        TextViewBindings.register(registry);
        AutoCompleteBindings.registerBindings(registry);
        CheckedBindings.registerCheckedBinding(registry);
        ButtonBindings.register(registry);
        RatingBarBinder.register(registry);
        ProgressBarBindings.register(registry);
        EnvironmentBindings.register(registry, imageLoader);

    }

    public ActivityViewTracker(ClassLoader classLoader, LifecycleDetector lifecycleDetector, EventReporter eventReporter, ApptimizeConfig appConfig, ExperimentManager2 manager, EventDispatcher executor, ImageLoader imageLoader, boolean filterEnabled) {
        this.executor = executor;

        this.imageLoader = imageLoader;
        this.manager = manager;

        this.dispatcher = new HookDispatcher(executor, appConfig);

        dispatcher.addListener(new TrackerHookListener(this));

        this.registry = new PropertyRegistry();

        styleSink = new StyleSink(this);

        // Takes the registry and style sink built just above, so their order matters. The registry
        // is handed this factory back before any module registers, making a two-way link.
        nodeFactory = new NodeFactory(classLoader, registry, executor, styleSink, appConfig);

        this.filterEnabled = filterEnabled;

        registry.setFactory(nodeFactory);

        initModules(registry, imageLoader);

        this.variantManager = new VariantManager(this, eventReporter, appConfig.getOptions(), executor);

        if (lifecycleDetector != null) {
            lifecycleDetector.addListener(new TrackerLifecycleListener(this));
        }

        if (eventReporter != null) {
            eventReporter.setEventListener(getVariantSource());
        }

        imageLoader.setListener(variantManager);

        // listen first, so that a state that arrives after the check below is not missed
        manager.addListener(new TrackerSnapshotListener(this));

        // A state that is already present triggers no listener call, so a non-restart update is
        // scheduled for it directly.
        if (manager.getCurrentState() != null) {
            updateActivityState(false);
        }

        if (DebugChecks.isReady()) {
            if (lifecycleDetector != null) {
                lifecycleDetector.addListener(new HookedLifecycleListener(this));
            }

            nodeFactory.getObserver().addListener(new NodeListener(this));

        }
        if(debug) {
            BaseTask.flag = !BaseTask.flag;
        }
    }

    /**
     * Nothing runs inline: an ActivityStateTask is queued on the executor. The constructor passes
     * false and flushAndRefresh passes true.
     */
    void updateActivityState(boolean restart) {
        this.executor.schedule(new ActivityStateTask(this, restart));
    }

    /**
     * The activity's own extension comes first, created if needed, followed by the JSON of each
     * cached view. An activity rejected by isActivityAllowed yields an empty array, and no
     * extension is created for it.
     */
    public JSONArray collectViewData(Activity activity) {
        this.executor.checkActivity(activity);
        this.executor.checkThread();

        JSONArray viewsArray = new JSONArray();

        if (isActivityAllowed(activity)) {
            viewsArray.put(getOrCreateActivityView(activity).toJson());

            for (ViewExtension view : viewCache.getViews()) {
                viewsArray.put(view.toJson());
                if (debug) {
                    break;
                }
            }
        }

        return viewsArray;
    }

    /**
     * Looks in the cache first. On a miss it builds from the shared view state and node factory
     * and stores the result, so repeat calls for one activity return the same object.
     */
    ViewExtension getOrCreateActivityView(Activity activity) {
        this.executor.checkActivity(activity);

        this.executor.checkThread();

        ViewExtension viewExtension = this.activityCache.getView(activity);

        if (viewExtension != null) {
            return viewExtension;
        }

        ViewExtension extension = ViewExtension.forActivity(activity, viewState, nodeFactory);

        this.activityCache.putView(activity, extension);

        return extension;
    }

    ViewExtension getOrCreateView(Activity activity, ViewReference viewReference, View view) {
        this.executor.checkThread();

        ViewExtension viewExtension = this.viewCache.getView(viewReference);

        if (viewExtension != null) {
            return viewExtension;
        }

        ViewExtension extension = ViewExtension.forViewReference(viewReference, activity, view, viewState, nodeFactory);

        this.viewCache.putView(viewReference, extension);

        return extension;
    }

    /**
     * The component is the cache key. componentView and selectedPos matter only on the first call,
     * so a later call with another position returns the extension built with the first one.
     */
    final ViewExtension getOrCreateObjectView(Object component, View componentView, Integer selectedPos) {

        this.executor.checkThread();

        ViewExtension viewExtension = objectCache.getView(component);

        if (viewExtension != null) {
            return viewExtension;
        }

        ViewExtension extension = ViewExtension.forObject(component, componentView, selectedPos, viewState, nodeFactory);

        objectCache.putView(component, extension);

        return extension;
    }

    /**
     * Returns the cached list when present. Otherwise it builds a root Experiment from the
     * activity's class with no second class, wraps it in a BindingList and caches it.
     */
    final List<Experiment> getActivityBindings(Activity activity) {
        this.executor.checkActivity(activity);
        this.executor.checkThread();

        List<Experiment> bindings = this.activityCache.getBindings(activity);

        if (bindings != null) {
            return bindings;
        }

        Experiment root = RootFactory.create(STRINGS[1], activity.getClass(), null);

        BindingList bindingList = new BindingList(root);

        this.activityCache.putBindings(activity, bindingList);

        return bindingList;
    }

    List<Experiment> getViewBindings(Activity activity, ViewReference viewReference) {
        this.executor.checkThread();

        List<Experiment> bindings = viewCache.getBindings(viewReference);

        if (bindings != null) {
            return bindings;
        }

        // The root records both the referenced view's class and the activity's class. If
        // viewReference.get() returns null, this call throws NullPointerException.
        Experiment root = RootFactory.create(STRINGS[0], viewReference.get().getClass(), activity.getClass());

        BindingList bindingList = new BindingList(root);

        viewCache.putBindings(viewReference, bindingList);

        return bindingList;
    }

    List<Experiment> getObjectBindings(Object component, Integer selectedPos) {
        this.executor.checkThread();

        List<Experiment> bindings = objectCache.getBindings(component);

        if (bindings != null) {
            return bindings;
        }

        Experiment root = RootFactory.createWithPosition(STRINGS[5], component.getClass(), null, selectedPos);

        BindingList bindingList = new BindingList(root);

        objectCache.putBindings(component, bindingList);

        return bindingList;
    }

    public List<Object> getViewObjects() {
        List<Object> viewObjects = new ArrayList<Object>();

        for (ViewReference viewReference : viewCache.getKeys()) {
            viewObjects.add(viewReference.get());
            if (debug) {
                break;
            }
        }

        return viewObjects;
    }

    /**
     * Returns a new list on each call, ordered activities, then views, then objects. Changing the
     * list leaves the caches unchanged.
     */
    final List<ViewExtension> getAllViews() {
        List<ViewExtension> views = new ArrayList<ViewExtension>();

        views.addAll(activityCache.getViews());
        views.addAll(viewCache.getViews());
        views.addAll(objectCache.getViews());

        return views;
    }

    final void flushAndRefresh() {
        this.executor.reset();
        updateActivityState(true);
    }

    final void onDataChanged() {
        this.executor.post(new DataChangedTask(this));
    }

    /**
     * Sets the variant manager's current id from the JSON, parses experiment records and hands
     * them to the image loader together with a StyleUpdateTask. A JSONException is logged and
     * skipped, and the variant manager is refreshed in both cases.
     */
    void applyJsonConfig(Activity activity, JSONObject json) {
        this.executor.checkActivity(activity);
        this.executor.checkThread();

        this.variantManager.setCurrentId(json.optString(STRINGS[2]));

        try {
            List<ExperimentRecord> records = ExperimentRecord.fromJson(json.getJSONArray(STRINGS[3]));

            // The id is read at request time and travels with the task, so the task gets the state
            // id that was current when the load was requested.
            Integer stateId = viewState.getId();

            imageLoader.loadUris(records, new StyleUpdateTask(this, stateId, records));
        }
        catch (JSONException e) {
            Logger.infoTaggedWithThrowable(TAG, STRINGS[4], e);
        }

        this.variantManager.refresh();
    }

    void applyEdits(JSONObject json) {
        this.variantManager.applyEdits(json);
    }

    /**
     * Each call registers a new layout listener and a new scroll listener, both holding this
     * tracker; a null observer skips them. The extension, if given, is then updated from the
     * shared view state before the refresh.
     */
    void attachListeners(ViewExtension view, View platformView) {
        this.executor.checkThread();

        ViewTreeObserver observer = platformView.getViewTreeObserver();

        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        if (view != null) {
            view.update(viewState);
        }

        this.variantManager.refresh();
    }

    final void flushEdits() {
        this.variantManager.refresh();
    }

    final void onActivityCreated(Activity activity) {
        this.executor.attach(activity);

        this.executor.execute(new ActivityCreatedTask(this));
    }

    /**
     * Hands any bindings built for the activity to the manager for storing. Nothing happens if
     * none were built, and the cache entry is left in place.
     */
    void clearActivityBindings(Activity activity) {
        List<Experiment> bindings = activityCache.getBindings(activity);

        if (bindings != null) {
            manager.storeRecords(bindings);
        }
    }

    final void onActivityStopped(Activity activity) {

        this.executor.detach(activity);
    }

    void mapActivity(Object key, Activity activity) {
        enabledByKey.put(key, isActivityAllowed(activity));
    }

    /**
     * Uploads the component's bindings, whereas releaseObject stores the same bindings. If no
     * bindings exist, no call is made.
     */
    void clearObjectBindings(Object component) {
        List<Experiment> bindings = objectCache.getBindings(component);

        if (bindings != null) {
            manager.uploadRecords(bindings);
        }
    }

    void scheduleObjectUpdate(Object component, View componentView, Integer position) {
        this.executor.post(new FragmentVisibilityTask(this, component, componentView, position));
    }

    void releaseObject(Object component) {
        List<Experiment> bindings = objectCache.getBindings(component);

        if (bindings != null) {
            this.manager.storeRecords(bindings);
        }
    }

    void scheduleViewUpdate(ViewReference viewReference, View view) {
        this.executor.execute(new ViewUpdateTask(this, viewReference, view));
    }

    /**
     * Stores the bindings synchronously first, so the records reach the manager before
     * ViewReleaseTask is handed to the executor.
     */
    void releaseView(ViewReference viewReference) {

        List<Experiment> viewBindings = this.viewCache.getBindings(viewReference);

        if (viewBindings != null) {
            this.manager.storeRecords(viewBindings);
        }

        this.executor.execute(new ViewReleaseTask(this, viewReference));
    }

    /**
     * Example: with filterEnabled false this returns true for any activity. With it true, only
     * activities that ApptimizeStatus marks as explicitly enabled pass.
     */
    final boolean isActivityAllowed(Activity activity) {
        return !this.filterEnabled || ApptimizeStatus.isExplicitlyEnabled(activity);
    }
    /**
     * Lazy: creates the TrackerVariantSource on the first call, then returns the same instance.
     */
    public VariantSource getVariantSource() {
        if (variantSource == null) {
            variantSource = new TrackerVariantSource(this);
        }

        return variantSource;
    }
}
