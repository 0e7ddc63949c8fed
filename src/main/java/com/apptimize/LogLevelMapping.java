/*
 * Maps each ApptimizeOptions.LogLevel to a case number from 1 to 5, in a table indexed by the
 * level's ordinal; any slot not assigned stays 0.
 */
package com.apptimize;

class LogLevelMapping {
    // Switch table indexed by log level ordinal.
    static final int[] switchMap = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError skips only that one entry.
        try {
            switchMap[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
