/*
 * Logger subclass whose private constructor stops it from being created outside this class.
 */
package com.apptimize;

public class ApptimizeLogger extends Logger {
    private ApptimizeLogger() {
    }
}
