/*
 * Ordered list of name/value header pairs; add appends without replacing an existing name and
 * returns this, so calls chain.
 */
package com.apptimize;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

// Extra request headers, in order.
final class HttpHeaders {
    final List<Pair<String, String>> entries = new ArrayList<Pair<String, String>>();

    HttpHeaders add(String name, String value) {
        entries.add(Pair.create(name, value));
        return this;
    }
}
