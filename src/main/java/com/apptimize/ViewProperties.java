package com.apptimize;

/**
 * Log tag of the code that edits view properties.
 */
final class ViewProperties {
    static final String TAG = ViewProperties.class.getSimpleName();

    private ViewProperties() {
    }
}
