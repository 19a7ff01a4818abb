/*
 * Sink for a default tracking event of a config, given its phase, its action path and whether to
 * send it immediately.
 */
package com.apptimize;

interface ExperimentPublisher {
    void trackEventDefault(ExperimentConfig config, String phase, String actionPath, boolean immediate);
}
