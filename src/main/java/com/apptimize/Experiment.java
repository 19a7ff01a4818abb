package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A recorded binding root: an activity, a view (with its activity) or an object (with its adapter position).
final class Experiment {
    private final String kind;
    private final Class<?> target;
    private final Class<?> owner;
    private final Integer position;

    Experiment(String kind, Class<?> target, Class<?> owner, Integer position) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
        this.position = position;
    }

    /**
     * Target is required, since getName() on null throws. Owner and position are left out when
     * null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("kind", kind).put("target", target.getName())
                .putOpt("owner", owner == null ? null : owner.getName()).putOpt("position", position);
    }
}
