package com.apptimize;

/**
 * Where the SDK keeps its fallback files.
 */
class StorageState {
    /** Whether files go to external storage rather than the app's own directory. */
    static boolean useExternalStorage;
}
