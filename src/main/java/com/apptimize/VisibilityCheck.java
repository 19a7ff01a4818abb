/*
 * Holds the visibility tracker that owns this check.
 */
package com.apptimize;

class VisibilityCheck {
    final VisibilityTracker owner;

    VisibilityCheck(VisibilityTracker owner) {
        this.owner = owner;
    }
}
