/*
 * Callback with a single onStop hook for when the client stops.
 */
package com.apptimize;

interface ClientListener {
    void onStop();
}
