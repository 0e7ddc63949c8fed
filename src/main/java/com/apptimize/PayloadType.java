package com.apptimize;

/**
 * Kind of a recorded payload; its name is written with every payload.
 */
enum PayloadType {
    EVENTS,
    SINGLE_EVENT,
    COUNT,
    TIMING,
    ATTRIBUTES,
    ATTRIBUTES_CHANGED,
    CUSTOM_ATTRIBUTES,
    EMPTY,
    EXPERIMENT_EVENTS,
    EXPERIMENT_IDS,
    LABEL,
    TAG,
    TIMEOUT,
    TIME_SYNC
}
