package com.apptimize;

// Set for the SDK's own builds: every log line is shown under its own tag.
public class InternalMode {
    public static boolean enabled;
}
