package com.apptimize;

// Where the nodes of the factory would send style changes for the tracker; NodeFactory keeps it only.
class StyleSink {
    StyleSink(ActivityViewTracker tracker) {
    }
}
