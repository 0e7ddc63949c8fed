package com.apptimize;

/**
 * Start-up lifecycle of a component that counts down the SDK's initialization.
 */
interface LifecycleCallbacks {
    long getRemainingCount();

    void onStart();

    void onStop();

    void onResume();
}
