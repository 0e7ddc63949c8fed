/*
 * Holds one process-wide static boolean switch, which starts out false.
 */
package com.apptimize;

class FlowFlags {
    static boolean alternate;
}
