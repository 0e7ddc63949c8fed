package com.apptimize;

/**
 * Opaque counter of the manager's constructor.
 */
final class InstanceCounter {
    static int count;

    private InstanceCounter() {
    }
}
