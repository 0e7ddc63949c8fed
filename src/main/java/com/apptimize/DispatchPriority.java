package com.apptimize;

/**
 * How soon a queued payload should be uploaded.
 */
enum DispatchPriority {
    DEFAULT,
    IMMEDIATE
}
