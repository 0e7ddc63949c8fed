package com.apptimize;

/**
 * Opaque branch flag of the config visitors.
 */
final class Flags {
    static int value;

    private Flags() {
    }
}
