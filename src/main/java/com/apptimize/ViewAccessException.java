/*
 * Unchecked exception for a view property that cannot be read or set.
 */
package com.apptimize;

class ViewAccessException extends RuntimeException {
    ViewAccessException(String message) {
        super(message);
    }

    ViewAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
