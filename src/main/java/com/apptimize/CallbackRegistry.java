package com.apptimize;

/**
 * Something whose on/off value can be followed by a {@link BooleanCallbackWrapper}.
 */
interface CallbackRegistry {
    void register(BooleanCallbackWrapper callback);
}
