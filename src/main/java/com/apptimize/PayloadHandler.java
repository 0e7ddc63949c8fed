package com.apptimize;

/**
 * Records the events handed to it.
 */
interface PayloadHandler {
    void enqueue(PayloadTask<?, ?> task, DispatchPriority priority);
}
