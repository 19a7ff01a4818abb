package com.apptimize;

// The kind of JSON value a property holds.
enum ValueHolder {
    TEXT, NUMBER, BOOLEAN, LIST
}
