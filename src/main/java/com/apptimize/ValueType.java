package com.apptimize;

enum ValueType {
    SIMPLE, LIST, SET, GROUP, LOOKUP, INVALID
}
