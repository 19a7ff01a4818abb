package com.apptimize;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

// The evaluation walk; it also splits users into buckets from the app key and the user key.
final class Splitter extends CollectingVisitor {
    private final String userKey;

    Splitter(String appKey, String sessionKey, SinkPair sink) {
        super(sink);
        // SHA-1 of "appKey:sessionKey" as 40 lowercase hex digits. The sign byte of 1 and the zero
        // padding keep the length at exactly 40.
        userKey = String.format("%040x", new BigInteger(1, sha1(appKey + ":" + sessionKey)));
    }

    @Override
    void walk(ExperimentConfig config) {
        // A fresh map on each walk, so assignments from an earlier walk never carry over.
        config.assigned = new HashMap<>();
        super.walk(config);
    }

    // the test's bucketing rule decides when it can; otherwise a hash of the test seed and the user key
    int bucketFor(EnrollmentState test) {
        Integer bucket = test.rule == null ? null : test.rule.computeBucket(userKey, test.seed);
        if (bucket == null) {
            // Bytes 16 to 19 of the 20-byte digest, read big-endian and masked to 30 bits. The
            // range is 0 to 1073741823; bytes ff ff ff ff give 0x3fffffff.
            bucket = ByteBuffer.wrap(sha1(test.seed + ":" + userKey), 16, 4).getInt() & 0x3fffffff;
        }
        return bucket;
    }

    private static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }
}
