package com.apptimize;

/**
 * Where app-state listeners register.
 */
interface ListenerRegistry {
    void addListener(AppStateListener listener);
}
