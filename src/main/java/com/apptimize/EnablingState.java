/*
 * Two-state switch: enabled or disabled.
 */
package com.apptimize;

enum EnablingState {
    ENABLED, DISABLED
}
