package com.apptimize;

/**
 * An entry of the debug log cache; counts how often it was looked up.
 */
class Bucket {
    int hitCount;
    final Object value;

    Bucket(Object value) {
        this.value = value;
    }
}
