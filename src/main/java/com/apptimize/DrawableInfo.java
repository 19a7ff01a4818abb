package com.apptimize;

import org.json.JSONObject;

// Where a drawable came from, kept beside its model's JSON.
final class DrawableInfo {
    static final String URI = "drawableUri";
    final String uri;

    private DrawableInfo(String uri) {
        this.uri = uri;
    }

    static DrawableInfo fromJson(JSONObject json) {
        // A missing key gives a null uri.
        return new DrawableInfo(json.optString(URI, null));
    }
}
