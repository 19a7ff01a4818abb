package com.apptimize;

import org.json.JSONException;

interface ValueCallback<T> {
    String getKey();

    void onValue(T value) throws JSONException;

    boolean isCleared();

    T getValue() throws JSONException;
}
