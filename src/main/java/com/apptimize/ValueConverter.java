package com.apptimize;

import org.json.JSONException;

// Maps a stored primitive form S to a typed value T and back.
public interface ValueConverter<S, T> {
    S toNumber(T value);

    T fromNumber(S value) throws JSONException;

    Class<S> getNumberType();

    Class<T> getEnumType();
}
