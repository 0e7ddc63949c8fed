package com.apptimize;

/**
 * Supplies a value on request.
 */
abstract class BuildFlags<T> {
    public abstract T get();
}
