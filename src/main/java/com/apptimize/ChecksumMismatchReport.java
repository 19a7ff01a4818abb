/*
 * Map that describes one checksum mismatch: the report task's name, the expected and actual
 * checksums, and the process name.
 */
package com.apptimize;

import java.util.HashMap;

class ChecksumMismatchReport extends HashMap<String, Object> {
    ChecksumMismatchReport(ChecksumLogTask owner, String processName) {
        put("key", owner.reportTask.name);
        put("expected", owner.reportTask.msgChecksum);
        put("actual", owner.reportTask.myChecksum);
        put("process", processName);
    }
}
