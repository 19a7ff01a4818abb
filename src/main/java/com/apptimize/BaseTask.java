/*
 * Common base for runnable tasks, holding two static process-wide flags.
 */
package com.apptimize;

abstract class BaseTask implements Runnable {
    static boolean flag;
    static boolean enabled;
}
