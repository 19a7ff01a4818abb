package com.apptimize;

/**
 * IMMEDIATE is an alias, so it is the same constant as PRIORITY.
 */
enum Encoder {
    STANDARD,
    PRIORITY;

    // A priority event starts an upload as soon as it is stored.
    static final Encoder IMMEDIATE = PRIORITY;
}
