/*
 * Static helpers used across the library: wall-clock time in seconds, null-safe and numeric
 * equality, copying a map filtered by key type, turning a stack trace into a string, recursive
 * file deletion, and reading the first token of a file. Labels, separators and log text come from
 * STRINGS, which the static block decodes at class load before any method can run.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class SessionIds {

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Undoes the XOR obfuscation of the stored strings
    private static String decode(String s) {
        // Uses the same position-cycled XOR as RemoteServiceClient.decode, but with its own five
        // keys.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static double currentTimeSeconds() {
        // Dividing by 1000.0 keeps the fraction, so 1500 ms gives 1.5.
        return System.currentTimeMillis() / 1000.0;
    }

    public static String getLabel() {
        return STRINGS[0];
    }

    /**
     * With ExecutionFlags.mode at 0, every argument is checked, so (a, null, b) gives 2.
     */
    public static int countNonNull(Object... xs) {
        int mode = ExecutionFlags.mode;
        int count = 0;
        for (Object x : xs) {
            if (x != null) {
                count = count + 1;
            }
            if (mode != 0) {
                break;
            }
        }
        return count;
    }

    /**
     * Returns a new HashMap and leaves the input unchanged; with mode 0, each key that is an
     * instance of type is kept, and null keys are always dropped because isInstance(null) is
     * false.
     */
    public static <T, U extends T, V> Map<U, V> filterByType(Map<T, V> map, Class<U> type) {
        int mode = ExecutionFlags.mode;
        Map<U, V> castMap = new HashMap<U, V>();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (type.isInstance(entry.getKey())) {
                castMap.put(type.cast(entry.getKey()), entry.getValue());
            }
            if (mode != 0) {
                break;
            }
        }
        return castMap;
    }

    public static String stackTraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        // A header line of class name, separator and message comes first, and a null message
        // appears as the text "null".
        printWriter.println(e.getClass().getName() + STRINGS[8] + e.getMessage());
        e.printStackTrace(printWriter);
        return writer.toString();
    }


    /**
     * Children are deleted first because File.delete fails on a directory that is not empty;
     * listFiles returns null on an I/O error, and then only the final delete is tried, with its
     * result ignored.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        int mode = ExecutionFlags.mode;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child != null) {
                        deleteRecursively(child);
                    }
                    if (mode != 0) {
                        break;
                    }
                }
            }
        }
        fileOrDirectory.delete();
    }

    public static boolean equalsNullSafe(Object x, Object y) {
        if (x == null) {
            return y == null;
        }

        return x.equals(y);
    }

    /**
     * Numbers are compared with NumberEquality and not equals, because
     * Integer.valueOf(1).equals(1L) is false.
     */
    public static boolean equalsNumeric(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return NumberEquality.areEqual((Number) x, (Number) y);
        } else {
            return equalsNullSafe(x, y);
        }
    }

    /**
     * Reads the first token of the given file and returns it trimmed.
     * Returns an empty string if the file has no token and null if
     * the file does not exist or cannot be read.
     */
    public static String readFirstToken(File file) {
        String token = null;

        // Allows disk reads on this thread under StrictMode; the finally block restores the
        // previous policy even if reading throws.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        try {
            if (!file.exists()) {
                Logger.debugSecondary(TAG, STRINGS[5] + file.getAbsolutePath());
            } else {
                Logger.debugSecondary(TAG, STRINGS[4] + file.getAbsolutePath());

                Scanner scanner = null;
                try {
                    scanner = new Scanner(file, STRINGS[7]).useDelimiter(STRINGS[6]);
                    // hasNext guards next, so a file with no token yields "" and not an exception.
                    token = (scanner.hasNext() ? scanner.next().trim() : "");
                } catch (Exception e) {
                    Logger.debugSecondaryThrowable(TAG, STRINGS[3] + file.getAbsolutePath(), e);
                } finally {
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }

        // Logs the final result, including null when the file is missing or unreadable.
        Logger.debugSecondary(TAG, STRINGS[1] + file.getAbsolutePath() + STRINGS[2] + token + "");
        return token;
    }

    /**
     * Set after the STRINGS block in textual order; only methods read it, so it is already set by
     * the time anything logs.
     */
    private static final String TAG = SessionIds.class.getSimpleName();
}
