/*
 * Two-valued flag telling whether an activity is active or inactive.
 */
package com.apptimize;

enum ActivityState {
    ACTIVE, INACTIVE
}
