package com.apptimize;

/**
 * Named values that lookup filter rules test for presence.
 */
interface ValueLookup {
    boolean contains(String key);

    Object get(String key);
}
