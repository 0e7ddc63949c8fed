package com.apptimize;

/**
 * Options for comparing the entries of two maps.
 */
class ComparisonOptions {
    final boolean ignoreCase;

    ComparisonOptions() {
        this.ignoreCase = true;
    }
}
