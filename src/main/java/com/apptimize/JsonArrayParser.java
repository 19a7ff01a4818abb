/*
 * Parses text into an org.json JSONArray for the StringParser contract.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements StringParser<JSONArray> {
    @Override
    public JSONArray parse(String string) {
        try {
            return new JSONArray(string);
        } catch (JSONException e) {
            // Malformed text surfaces as the original JSONException, not wrapped.
            throw rethrowUnchecked(e);
        }
    }

    // Lets the checked JSONException escape without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets the
        // throwable pass through unchanged.
        throw (T) thrown;
    }
}
