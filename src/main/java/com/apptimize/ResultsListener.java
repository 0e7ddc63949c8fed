package com.apptimize;

/**
 * Told when new results arrive.
 */
interface ResultsListener {
    void onResultsChanged(Object currentResults, Object newResultsV3);
}
