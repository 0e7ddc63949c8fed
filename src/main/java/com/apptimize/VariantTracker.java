package com.apptimize;

/**
 * Log tag of the config walk that records the variants of a snapshot.
 */
final class VariantTracker {
    static final String TAG = VariantTracker.class.getSimpleName();

    private VariantTracker() {
    }
}
