/*
 * Kinds of record a builder can produce, such as ATTRIBUTE_MAP and BINDINGS.
 */
package com.apptimize;

enum AttributeKinds {
    INT,
    EMPTY,
    TIMESTAMP_PAIR,
    TRIPLE_TIMESTAMP,
    LONG_AND_ENTRY,
    EXPERIMENT_LIST,
    TOGGLE,
    ATTRIBUTE_CHANGE,
    TRACK_EVENT,
    ATTRIBUTE_MAP,
    REFRESH,
    EVENT_LIST,
    KEY_CHANGE,
    KEY_END,
    BINDINGS
}
