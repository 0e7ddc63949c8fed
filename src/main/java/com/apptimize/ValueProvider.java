/*
 * Generic supplier interface whose single get method yields a value of type E.
 */
package com.apptimize;

public interface ValueProvider<E> {
    E get();
}
