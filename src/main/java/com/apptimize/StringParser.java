/*
 * Converts text into a value of type T, and implementations may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface StringParser<T> {
    T parse(String str) throws JSONException;
}
