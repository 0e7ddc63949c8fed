package com.apptimize;

/**
 * Receives what a config walk forwards.
 */
interface EventReceiver {
    void accept(Object payload);
}
