/*
 * Keeps an optional DrawableInfo and writes its URI into a model's JSON. With no info or no URI,
 * putOpt adds nothing, and a JSON error is only logged.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Base of drawable models that carry a DrawableInfo.
abstract class DrawableWrapper {
    private DrawableInfo info;

    void setInfo(DrawableInfo info) {
        this.info = info;
    }

    void writeTo(JSONObject json) {
        try {
            json.putOpt(DrawableInfo.URI, info == null ? null : info.uri);
        } catch (JSONException e) {
            Logger.warningTaggedWithThrowable(DrawableWrapper.class.getSimpleName(), "Cannot write drawable info", e);
        }
    }
}
