package com.apptimize;

enum SyncMode {
    REPORT_ERRORS, IGNORE_ERRORS
}
