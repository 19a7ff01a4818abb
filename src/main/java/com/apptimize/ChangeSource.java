package com.apptimize;

// Whether a snapshot change came from this process or from another one.
public enum ChangeSource {
    LOCAL, REMOTE
}
