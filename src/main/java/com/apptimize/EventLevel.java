package com.apptimize;

/**
 * Level of an event sent to the live session; its key is the lower-case name.
 */
enum EventLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR;

    String getKey() {
        return name().toLowerCase(java.util.Locale.US);
    }
}
