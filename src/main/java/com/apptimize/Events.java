package com.apptimize;

// Keys of the telemetry, error and event-dispatch channels.
enum Events {
    /**
     * The constants carry no data; reordering them changes their ordinals.
     */
    ERROR, PARSE_ERROR, CERTIFICATE, VALUE_MISMATCH, SETTING_ENCODE_FAILED
}
