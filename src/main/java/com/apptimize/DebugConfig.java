package com.apptimize;

/**
 * Developer switches for debugging the SDK; all off in a normal build.
 */
class DebugConfig {
    static String defaultSdkKey = null;
    static boolean threadChecks = false;
    static boolean traceBindings = false;
}
