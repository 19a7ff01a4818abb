/*
 * A set of stateless static helpers. Apart from a string table built once at class load and used
 * for separators, charset, delimiter and log text, they share no state, so they can be called in
 * any order. They cover null-aware counting and equality, filtering a map by key type, formatting
 * exceptions, deleting file trees, reading a file's first token, loading a class by name, and
 * setting an atomic reference.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

public class ApptimizeUtils {
    private static final String TAG = ApptimizeUtils.class.getSimpleName();

    // string table, decoded once when the class loads
    private static final String[] STRINGS = decodeAll(new String[] {"", "", "", "", "", "", "", "", ""});

    /**
     * Each character is XORed with one of five keys picked by its index mod 5, so the key pattern
     * repeats every five characters; for example, index 7 uses the key for 7 % 5 = 2, which is 24.
     * Output keeps the input's length and order, so STRINGS[i] always comes from encoded[i].
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for(int k = 0; k < chars.length; k++) {
                int key;
                switch(k % 5) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 107;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 81;
                        break;
                }
                // XOR is its own inverse, so applying the same key to the result gives back the
                // input character.
                chars[k] = (char) (chars[k] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public static String getLabel() {
        return STRINGS[8];
    }

    /**
     * Counts the arguments that are not null; for example, countNonNull(a, null, b) gives 2, and
     * no arguments gives 0.
     */
    public static int countNonNull(Object... objects) {
        int count = 0;
        for(Object o : objects) {
            if(o != null) count++;
        }
        return count;
    }

    /**
     * Builds a new HashMap and leaves the input map unchanged. A null key is always dropped,
     * because isInstance(null) is false.
     */
    public static <T, U extends T, V> Map<U, V> filterByType(final Map<T, V> map, final Class<U> cls) {
        Map<U, V> result = new HashMap<U, V>();
        for(Map.Entry<T, V> t : map.entrySet()) {
            if(cls.isInstance(t.getKey())) {
                result.put(cls.cast(t.getKey()), t.getValue());
            }
        }
        return result;
    }

    /**
     * Produces a String representation of an exception and its stack trace
     *
     * @param e an {@link java.lang.Exception Exception}.
     * @return a String containing the exception's stack trace
     */
    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The header line holds the class name, a separator from the table and the message; a null
        // message is appended as the text "null".
        pw.println(e.getClass().getName() + STRINGS[7] + e.getMessage());
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Children are removed depth-first before their parent, because File.delete fails on a
     * directory that is not empty. When listFiles returns null, only the delete of dir itself is
     * attempted.
     */
    public static void deleteRecursively(File dir) {
        if(dir.isDirectory()) {
            File[] children = dir.listFiles();
            if(children != null) {
                for(File child : children)
                    if(child != null)
                        deleteRecursively(child);
            }
        }
        // The boolean result of delete is not checked, so a path that cannot be removed stays in
        // place and the caller is not told.
        dir.delete();
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        // Two nulls count as equal, while null against a non-null value does not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static boolean numericEquals(Object a, Object b) {
        // NumberComparator is used only when both values are Numbers; every other pair, mixed
        // types included, goes through equalsNullSafe.
        return ((a instanceof Number) && (b instanceof Number)) ? NumberComparator.areEqual((Number)a, (Number)b) : equalsNullSafe(a, b);
    }

    /**
     * Returns null if the file does not exist or reading throws, an empty string if the file holds
     * no token, and otherwise the first token, trimmed.
     */
    public static String readFirstToken(File file) {
        String result = null;
        // allowThreadDiskReads returns the previous policy, and the outer finally restores it, so
        // disk reads stay allowed on this thread only for this read, even when an exception is
        // thrown.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();

        try {
            if(file.exists()) {
                Logger.debugRemote(TAG, STRINGS[2] + file.getAbsolutePath());
                Scanner s = null;
                try {
                    s = new Scanner(file, STRINGS[4]).useDelimiter(STRINGS[1]);
                    result = s.hasNext() ? s.next().trim() : "";
                } catch(Exception e) {
                    Logger.debugRemoteWithThrowable(TAG, STRINGS[6] + file.getAbsolutePath(), e);
                } finally {
                    // s is still null when the Scanner constructor threw, so there is nothing to
                    // close.
                    if(s != null) {
                        s.close();
                    }
                }
            } else {
                Logger.debugRemote(TAG, STRINGS[0] + file.getAbsolutePath());
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        Logger.debugRemote(TAG, STRINGS[3] + file.getAbsolutePath() + STRINGS[5] + result + "");
        return result;
    }

    /**
     * Helper method to load the class by name and return a null if the class is not found
     *
     * @param className class to load
     */
    public static Class<?> loadClassOrNull(String className) {
        try {
            // Only ClassNotFoundException is turned into null. Errors from linking or from
            // initializing the class still reach the caller.
            return Class.forName(className);
        }
        catch(ClassNotFoundException ignored) {
            return null;
        }
    }


    /**
     * Helper method to call AtomicReference#set(T) and return the set value
     *
     * @param r reference to set
     * @param t value to set
     * @param <T> type of value
     * @return value passed
     */
    public static <T> T setAndReturn(AtomicReference<T> r, T t) {
        r.set(t);
        // Returns the argument itself and does not read r again, so a later set by another thread
        // cannot change what the caller gets.
        return t;
    }
}
