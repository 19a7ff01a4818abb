/*
 * Reads per-key marker files from a private app directory. Each read returns the file's UTF-8
 * text, dated with the file's last-modified time. consumeEntry reads a marker and then deletes its
 * file, so a later read finds nothing.
 */
package com.apptimize;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** One small marker file per key in a private directory. */
final class CacheStore {
    private CacheStore() {
    }

    static File getCacheDirectory(Context context) {
        // getDir creates the directory if it does not exist yet.
        return context.getDir("markers", Context.MODE_PRIVATE);
    }

    static File getFile(Context context, String key) {
        return new File(getCacheDirectory(context), key);
    }

    static DatedValue readEntry(Context context, Telemetry telemetry, String key) {
        File file = getFile(context, key);
        // A missing file is the ordinary no-entry case; it returns null without reporting
        // anything.
        if (!file.exists()) {
            return null;
        }
        // The buffer is sized from the file length, so if the file shrinks before it is filled,
        // readFully throws. That failure is reported through telemetry and yields null.
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            telemetry.getReporter().reportError("CacheStore", "Reading " + key + " failed", Logger.stackTraceToString(e));
            return null;
        }
        return new DatedValue(new Date(file.lastModified()), new String(bytes, StandardCharsets.UTF_8));
    }

    static DatedValue consumeEntry(Context context, Telemetry telemetry, String key) {
        DatedValue entry = readEntry(context, telemetry, key);
        // The file is deleted even when the read failed, so an unreadable marker is not read
        // again.
        getFile(context, key).delete();
        return entry;
    }
}
