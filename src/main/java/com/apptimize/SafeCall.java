/*
 * Runs a Callable. On failure it either rethrows unchecked, wrapping checked exceptions in
 * RuntimeException, or logs remotely under the label and returns the fallback.
 */
package com.apptimize;

import java.util.concurrent.Callable;

final class SafeCall {
    private SafeCall() {
    }

    static Object run(String label, Object fallback, Callable<?> body, boolean rethrow) {
        try {
            return body.call();
        } catch (Exception e) {
            if (rethrow) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            Logger.errorRemoteWithThrowable(label, "Call failed", e);
            return fallback;
        }
    }
}
