/*
 * Unchecked exception that carries only a message.
 */
package com.apptimize;

class RuleException extends RuntimeException {
    RuleException(String message) {
        super(message);
    }
}
