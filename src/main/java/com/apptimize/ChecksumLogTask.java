/*
 * Reports a checksum mismatch held by a ChecksumReportTask: it logs a warning with the report's
 * name, the current process name and both checksums, then dispatches a CHECKSUM_MISMATCH event
 * carrying this task and that process name.
 */
package com.apptimize;

class ChecksumLogTask extends BaseTask {
    final ChecksumReportTask reportTask;

    private static final String checksumFormat = "".intern();

    ChecksumLogTask(ChecksumReportTask reportTask) {
        this.reportTask = reportTask;
    }

    @Override
    public void run() {
        // Looked up once, so the log line and the event carry the same process name.
        final String processName = ApptimizeStatus.getCurrentProcessName(this.reportTask.serviceBridge.context);
        Logger.warning(ServiceBridge.TAG, String.format(
                checksumFormat,
                this.reportTask.name,
                processName,
                this.reportTask.msgChecksum,
                this.reportTask.myChecksum));

        this.reportTask.serviceBridge.eventDispatcher.dispatch(EventType.CHECKSUM_MISMATCH,
                new ChecksumMismatchReport(this, processName));
    }
}
