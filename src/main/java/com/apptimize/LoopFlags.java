/*
 * A single package-wide static int, zero until assigned.
 */
package com.apptimize;

class LoopFlags {
    static int value;
}
