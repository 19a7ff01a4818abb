/*
 * Holds a bridge, a name and the msgChecksum and myChecksum values; running it hands a
 * ChecksumLogTask to TaskRunner.runSafely under the bridge's tag, which logs the mismatch and
 * dispatches the event.
 */
package com.apptimize;

class ChecksumReportTask extends BaseTask {
    final ServiceBridge serviceBridge;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumReportTask(ServiceBridge serviceBridge, String name, long msgChecksum, long myChecksum) {
        this.serviceBridge = serviceBridge;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        TaskRunner.runSafely(ServiceBridge.TAG, new ChecksumLogTask(this));
    }
}
