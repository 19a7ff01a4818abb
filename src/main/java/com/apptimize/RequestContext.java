package com.apptimize;

// What the requests of one UriRequestFactory share; nothing is read from it yet.
interface RequestContext {
}
