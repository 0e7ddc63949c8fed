/*
 * A generic interface that declares no methods.
 */
package com.apptimize;

public interface ValueSource<T> {
}
