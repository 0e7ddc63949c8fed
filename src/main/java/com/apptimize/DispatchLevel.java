package com.apptimize;

/**
 * Where {@link ThreadDispatcher#dispatch} runs its tasks.
 */
public enum DispatchLevel {
    ON,
    OFF,
    MAIN_THREAD
}
