package com.apptimize;

enum StoreType {
    PRIMARY,
    SECONDARY
}
