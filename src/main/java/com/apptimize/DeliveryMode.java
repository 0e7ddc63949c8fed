package com.apptimize;

/**
 * When a recorded payload should be uploaded: with the next batch, or right away.
 */
enum DeliveryMode {
    BATCHED,
    IMMEDIATE
}
