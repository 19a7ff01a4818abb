package com.apptimize;

class UploadException extends Exception {
    UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
