/*
 * Builds 64-bit checksums of nested sets, maps and lists, feeds longs into a Checksum one byte at
 * a time, and reads a whole stream into memory.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Checksum;

// Checksums that are the same in every process for equal data, whatever the iteration order.
final class CryptoUtil {
    private CryptoUtil() {
    }

    /**
     * Sends the long most significant byte first, one update call per byte: 0x0102 gives six zero
     * bytes, then 1, then 2.
     */
    static void updateWithLong(Checksum checksum, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            checksum.update((int) (value >>> shift) & 0xFF);
        }
    }

    static long checksum(Set<?> set) {
        return hash(set);
    }

    static long checksum(Map<Object, Object> map) {
        return hash(map);
    }

    /**
     * Numbers hash through their double value, so Integer 1, Long 1 and Double 1.0 give the same
     * hash. Map entries and set elements are summed, so their order makes no difference. List
     * elements are folded with 31, so their order does. Anything else, null included, hashes its
     * String.valueOf text.
     */
    private static long hash(Object value) {
        long sum = 0;
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue()).hashCode();
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Precedence makes this (hash(key) * 31) ^ hash(value), and each entry is added
                // separately.
                sum += hash(e.getKey()) * 31 ^ hash(e.getValue());
            }
        } else if (value instanceof Set) {
            for (Object o : (Set<?>) value) {
                sum += hash(o);
            }
        } else if (value instanceof List) {
            for (Object o : (List<?>) value) {
                sum = sum * 31 + hash(o);
            }
        } else {
            return String.valueOf(value).hashCode();
        }
        return sum;
    }

    /**
     * Reads 4096 bytes at a time until read returns -1; the stream is left open for the caller.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
