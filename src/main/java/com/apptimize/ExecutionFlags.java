/*
 * One process-wide integer mode, shared by all code and starting at 0.
 */
package com.apptimize;

class ExecutionFlags {
    static int mode;
}
