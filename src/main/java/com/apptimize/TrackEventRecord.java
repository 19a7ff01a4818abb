package com.apptimize;

final class TrackEventRecord {
    private TrackEventRecord() {
    }

    static AttributeMapRecord.Builder builder() {
        return new AttributeMapRecord.Builder(AttributeKinds.TRACK_EVENT);
    }
}
