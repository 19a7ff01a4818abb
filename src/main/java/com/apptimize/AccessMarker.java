package com.apptimize;

final class AccessMarker {
    private AccessMarker() {
    }
}
