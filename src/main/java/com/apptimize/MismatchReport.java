/*
 * A map of checksum mismatch details, ready to be sent as a report.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

// Details of a state checksum that differs between processes
class MismatchReport extends HashMap<String, Object> {
    MismatchReport(Object source, String key, String method, Object[] args, long expected, long actual) {
        // Only the source's simple class name is kept; a null source throws NullPointerException.
        put("source", source.getClass().getSimpleName());
        put("key", key);
        put("method", method);
        // Arrays.toString turns a null args into "null".
        put("args", Arrays.toString(args));
        put("expected", expected);
        put("actual", actual);
    }
}
