/*
 * Holds one shared static int mode, 0 until some code assigns it.
 */
package com.apptimize;

class ScheduleFlags {
    static int mode;
}
