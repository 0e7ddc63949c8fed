/*
 * Sends log messages to Android's Log and, for most variants, to Reporter. The public methods only
 * pick a level and two flags, gated and skipReport, and then go through emit or emitThrowable.
 * Outside internal mode only gated messages get through, under a fixed tag, and minLevel filters
 * what reaches Log. In internal mode every message is written whatever its level. Message prefixes
 * and fixed tags come from a label table built once in the static initializer.
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    /**
     * Twelve labels: indices 0 to 5 serve emitThrowable and 6 to 11 serve emit, each either as a
     * level prefix or as the fixed tag.
     */
    private static final String[] labels;

    static {
        String[] decoded = new String[12];
        // Each label is stored XOR-encoded and decoded once when the class loads.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < decoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int k;
                // The key cycles with period five over character positions, so positions 0, 5 and
                // 10 of a label use the same key.
                switch (pos % 5) {
                    case 0:
                        k = 80;
                        break;
                    case 1:
                        k = 127;
                        break;
                    case 2:
                        k = 124;
                        break;
                    case 3:
                        k = 56;
                        break;
                    default:
                        k = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ k);
            }
            // Interning makes equal labels share one String instance.
            decoded[i] = new String(chars).intern();
        }
        labels = decoded;
        // Starts at VERBOSE until setLogLevel changes it.
        minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    }

    public static boolean forceLog;
    private static ApptimizeOptions.LogLevel minLevel;

    /**
     * Affects only output outside internal mode, and only what reaches Log; reporting is not
     * filtered by level.
     */
    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        minLevel = level;
    }

    // Copies the throwable chain, keeping only the top stack frame of each.
    private static Throwable trimStackTrace(Throwable error) {
        // Recurses along getCause first, so the copy keeps the same chain length and messages.
        // Each link becomes a plain Throwable, which drops the original exception type.
        if (error == null) {
            return null;
        } else {
            Throwable trimmed = new Throwable(error.getMessage(), trimStackTrace(error.getCause()));
            // An error with no frames gets an empty trace instead of failing on element 0.
            if (error.getStackTrace().length == 0) {
                trimmed.setStackTrace(new StackTraceElement[0]);
            } else {
                trimmed.setStackTrace(new StackTraceElement[]{error.getStackTrace()[0]});
            }

            return trimmed;
        }
    }

    public static String stackTraceOf(Throwable error) {
        return Log.getStackTraceString(error);
    }

    /**
     * Plain variants are neither gated nor skipReport. Outside internal mode they return at once;
     * in internal mode they are reported and logged.
     */
    public static void debug(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debugThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, error);
    }

    public static void error(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void errorThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, error);
    }

    public static void info(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void infoThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, error);
    }

    public static void verbose(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warningThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, error);
    }

    /**
     * Gated variants also run outside internal mode. There the tag is swapped for the fixed label,
     * and the message is reported before the level filter applies.
     */
    public static void debugGated(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void errorGated(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorGatedThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, error);
    }

    public static void infoGated(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void infoGatedThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, error);
    }

    public static void verboseGated(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void warningGated(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningGatedThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, error);
    }

    /**
     * Secondary variants skip Reporter, and because they are not gated they print only in internal
     * mode.
     */
    public static void debugSecondary(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugSecondaryThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, error);
    }

    public static void errorSecondary(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorSecondaryThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, error);
    }

    public static void infoSecondary(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void infoSecondaryThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, error);
    }

    public static void warningSecondary(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningSecondaryThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, error);
    }

    /**
     * Both variants are gated and skip Reporter. Outside internal mode they go to Log under the
     * fixed tag if minLevel allows, and they are never reported.
     */
    public static void debugBoth(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorBoth(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorBothThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, error);
    }

    public static void infoBoth(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseBoth(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningBoth(String tag, String message) {
        emit(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningBothThrowable(String tag, String message, Throwable error) {
        emitThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, error);
    }

    // Outside internal mode only gated messages pass, under a fixed tag.
    private static void emit(ApptimizeOptions.LogLevel level, boolean gated, boolean skipReport, String tag, String message) {
        // The tag swap happens before reporting, so Reporter sees the fixed tag too.
        if (!InternalMode.enabled) {
            if (!gated) {
                return;
            }

            tag = labels[10];
        }

        // Reporting comes before the level check. With minLevel at ordinal 3 and a message at
        // ordinal 2, the message is reported but not written to Log.
        if (!skipReport) {
            Reporter.report(level.getTag(), tag, message, null);
        }

        // In internal mode minLevel is ignored and every level is written.
        if (!InternalMode.enabled && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        // Each level writes through its matching Log method with its own prefix from labels 6 to
        // 11.
        switch (level) {
        case VERBOSE:
            Log.v(tag, labels[11] + message);
            return;
        case DEBUG:
            Log.d(tag, labels[6] + message);
            return;
        case INFO:
            Log.i(tag, labels[9] + message);
            return;
        case WARNING:
            Log.w(tag, labels[8] + message);
            return;
        case ERROR:
            Log.e(tag, labels[7] + message);
            return;
        }
    }

    private static void emitThrowable(ApptimizeOptions.LogLevel level, boolean gated, boolean skipReport, String tag, String message, Throwable error) {
        if (!InternalMode.enabled) {
            if (!gated) {
                return;
            }

            // The fixed tag for throwable messages is labels[2], separate from emit's labels[10].
            tag = labels[2];
        }

        // Inside a hook and outside internal mode, the error is cut down to the top frame of each
        // link before both reporting and logging. In internal mode the full trace is kept.
        if (MethodHooks.isInsideHook() && !InternalMode.enabled) {
            error = trimStackTrace(error);
        }

        if (!skipReport) {
            Reporter.report(level.getTag(), tag, message, error);
        }

        if (!InternalMode.enabled && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        // Uses the same level mapping as emit, with prefixes 0, 1, 3, 4 and 5, and passes the
        // error to Log so its trace is printed.
        switch (level) {
        case VERBOSE:
            Log.v(tag, labels[1] + message, error);
            return;
        case DEBUG:
            Log.d(tag, labels[0] + message, error);
            return;
        case INFO:
            Log.i(tag, labels[3] + message, error);
            return;
        case WARNING:
            Log.w(tag, labels[4] + message, error);
            return;
        case ERROR:
            Log.e(tag, labels[5] + message, error);
            return;
        }
    }
}
