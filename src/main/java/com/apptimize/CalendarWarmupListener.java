/*
 * Adds no behavior; it acts exactly like CalendarListener under a type of its own.
 */
package com.apptimize;

class CalendarWarmupListener extends CalendarListener {
}
