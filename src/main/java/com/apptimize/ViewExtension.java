/*
 * Holds the root view weakly, together with the owner class and an optional position. toJson walks
 * the live tree depth-first and writes each view's class, id name and registered property values.
 * update walks the tree again and hands each view, through the tracker the factory gives for it,
 * only the bindings whose target equals the view's id name. A weak set records which views
 * received bindings, so later walks keep reaching them after their bindings disappear.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One tracked root (an activity's window, a view, or an adapter object's view): its view tree as JSON
// for the dashboard, and the state's bindings applied to the views under it, by view id name.
class ViewExtension {
    private final WeakReference<View> root;
    private final Class<?> owner;
    private final Integer position;
    private final NodeFactory factory;
    /**
     * Views that were last given a non-empty set of bindings. An entry disappears when its view is
     * collected.
     */
    private final Set<View> bound = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private ViewExtension(View root, Class<?> owner, Integer position, NodeFactory factory) {
        this.root = new WeakReference<View>(root);
        this.owner = owner;
        this.position = position;
        this.factory = factory;
    }

    /**
     * The decor view is the root, so the whole window tree is covered, including views added after
     * creation.
     */
    static ViewExtension forActivity(Activity activity, ViewState state, NodeFactory factory) {
        return new ViewExtension(activity.getWindow().getDecorView(), activity.getClass(), null, factory);
    }

    static ViewExtension forViewReference(ViewReference reference, Activity activity, View view, ViewState state, NodeFactory factory) {
        return new ViewExtension(view, view.getClass(), null, factory);
    }

    static ViewExtension forObject(Object component, View view, Integer position, ViewState state, NodeFactory factory) {
        return new ViewExtension(view, component.getClass(), position, factory);
    }

    /**
     * Returns null for a view without an id, or with an id the resources can't resolve; forTarget
     * matches no binding for such a view.
     */
    static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        View view = root.get();
        try {
            json.put("owner", owner.getName()).putOpt("position", position);
            // Once the root has been collected, only the owner and the position are written.
            if (view != null) {
                json.put("root", describe(view, factory.trackerFor(view).propertyRegistry));
            }
        } catch (JSONException e) {
            Logger.warningTaggedWithThrowable(ActivityViewTracker.TAG, owner.getName(), e);
        }
        return json;
    }

    private static JSONObject describe(View view, PropertyRegistry registry) throws JSONException {
        JSONObject json = new JSONObject().put("class", view.getClass().getName()).putOpt("id", idName(view));
        JSONArray properties = new JSONArray();
        for (PropertyKey key : registry.propertiesOf(view)) {
            try {
                // A property that fails to read is logged and left out, so one bad accessor does
                // not lose the rest of the tree.
                properties.put(new JSONObject().put("name", key.name).put("type", String.valueOf(key.kind)).putOpt("value", key.getValue(view)));
            } catch (JSONException | ViewAccessException e) {
                Logger.debug(ActivityViewTracker.TAG, key.name + ": " + e);
            }
        }
        json.put("properties", properties);
        if (view instanceof ViewGroup) {
            JSONArray children = new JSONArray();
            // Children are described depth-first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.put(describe(((ViewGroup) view).getChildAt(i), registry));
            }
            json.put("children", children);
        }
        return json;
    }

    void update(ViewState state) {
        View view = root.get();
        // Once the root has been collected, nothing is applied.
        if (view != null) {
            apply(view, state);
        }
    }

    // a view that had bindings gets an update without them too, so that its originals come back
    private void apply(View view, ViewState state) {
        ViewState own = state.forTarget(idName(view));
        // A view with no matching bindings that never had any is skipped, so views left alone get
        // no tracker update.
        if (!own.getBindings().isEmpty() || bound.contains(view)) {
            factory.trackerFor(view).update(own);
            // An empty update is sent once, and then the view leaves the set, so later walks skip
            // it again.
            if (own.getBindings().isEmpty()) {
                bound.remove(view);
            } else {
                bound.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                apply(((ViewGroup) view).getChildAt(i), state);
            }
        }
    }
}
