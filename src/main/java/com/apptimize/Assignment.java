package com.apptimize;

// One test of a preview config, with the bucket this user falls in.
final class Assignment {
    final Event test;

    Assignment(Event test) {
        this.test = test;
    }

    Long getUserLevel() {
        int bucket = test.getBucket();
        // A negative bucket means none and gives null; e.g. -1 gives null, 3 gives 3.
        return bucket < 0 ? null : Long.valueOf(bucket);
    }
}
