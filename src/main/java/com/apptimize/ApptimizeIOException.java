/*
 * Checked I/O exception type that carries only a detail message.
 */
package com.apptimize;

import java.io.IOException;

public class ApptimizeIOException extends IOException {
    public ApptimizeIOException(String detailMessage) {
        super(detailMessage);
    }
}
