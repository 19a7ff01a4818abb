package com.apptimize;

// One entry of an experiment record.
abstract class Snapshot {
}
