/*
 * Each URI maps to a fixed file under image_cache, named by a name-based UUID of the URI's text.
 * Every method synchronizes on the cache. Storing a URI, or calling release on it, marks its file
 * as used for the next prune.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

// Disk cache of image bytes by URI in the app's files directory; prune drops what no batch used since the last prune.
class ImageCache {
    final ImageLoader loader;
    private final Set<String> used = new HashSet<String>();

    ImageCache(ImageLoader loader) {
        this.loader = loader;
    }

    private File fileFor(URI uri) {
        File dir = new File(loader.context.getFilesDir(), "image_cache");
        dir.mkdirs();
        // nameUUIDFromBytes hashes the URI text, so the same URI always gives the same file name;
        // getBytes uses the platform default charset. mkdirs on each call creates the directory
        // only when it is missing.
        return new File(dir, UUID.nameUUIDFromBytes(uri.toString().getBytes()).toString());
    }

    synchronized void release(URI uri) {
        // Only marks the file as used so that the next prune keeps it; nothing is freed or deleted
        // here.
        used.add(fileFor(uri).getName());
    }

    synchronized void storeBytes(URI uri, byte[] bytes) {
        try {
            Files.write(fileFor(uri).toPath(), bytes);
            // Runs only after a successful write, so a failed store leaves the URI unmarked.
            release(uri);
        } catch (IOException e) {
            Logger.warningTaggedWithThrowable(ImageLoader.TAG, uri.toString(), e);
        }
    }

    /**
     * Returns null when no file exists or reading fails; reading does not mark the file as used.
     */
    synchronized byte[] read(URI uri) {
        File file = fileFor(uri);
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            Logger.warningTaggedWithThrowable(ImageLoader.TAG, uri.toString(), e);
            return null;
        }
    }

    synchronized void prune() {
        // listFiles returns null when the directory does not exist yet, hence the check.
        File[] files = new File(loader.context.getFilesDir(), "image_cache").listFiles();
        if (files != null) {
            for (File file : files) {
                if (!used.contains(file.getName())) {
                    file.delete();
                }
            }
        }
        // Clearing starts a new window: if A and B were both stored, this prune keeps both; if
        // only A is marked before the next prune, B's file is deleted then.
        used.clear();
    }
}
