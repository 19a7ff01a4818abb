/*
 * Request factory that turns a URI, headers and cookies into a DefaultHttpRequest, and also keeps
 * the request context it was built with.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class UriRequestFactory implements RequestFactory {
    final RequestContext requestContext;

    UriRequestFactory(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    @Override
    public HttpRequest createRequest(URI uri, HttpHeaders headers, List<Pair<String, String>> cookies) {
        return new DefaultHttpRequest(uri, headers, cookies);
    }
}
