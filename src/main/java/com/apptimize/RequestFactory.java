/*
 * Builds an HttpRequest for a URI from the given headers and cookie name-value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

interface RequestFactory {
    HttpRequest createRequest(URI uri, HttpHeaders headers, List<Pair<String, String>> cookies);
}
