/*
 * Holds two shared static settings, a flag and a level, false and 0 until assigned.
 */
package com.apptimize;

class RuntimeFlags {
    static boolean enabled;
    static int level;
}
