package com.apptimize;

/**
 * Kind of change to a tracked element.
 */
enum ChangeKind {
    ADDED, REMOVED, UPDATED, MOVED
}
