package com.apptimize;

/**
 * The processing a live session can pause.
 */
interface Pipeline {
    void onPause();
}
