package com.apptimize;

/**
 * Told each time the attributes were applied and the config re-evaluated.
 */
interface ApplyFinishedListener {
    void onApplyFinished();
}
