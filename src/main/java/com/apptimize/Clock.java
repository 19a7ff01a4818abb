/*
 * Supplies the current time as a long; AttributesSource returns wall-clock milliseconds.
 */
package com.apptimize;

interface Clock {
    long now();
}
