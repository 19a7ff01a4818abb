/*
 * Four event kinds, with no data or behavior attached.
 */
package com.apptimize;

enum EventType {
    CHECKSUM_MISMATCH,
    ENTRY_FOUND,
    STATUS_REPORTED,
    UNSUPPORTED_DEVICE
}
