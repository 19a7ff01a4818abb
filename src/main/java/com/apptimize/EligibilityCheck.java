/*
 * Reports whether something is active and whether it is visible.
 */
package com.apptimize;

interface EligibilityCheck {
    boolean isActive();

    boolean isVisible();
}
