package com.apptimize;

/**
 * A getter of a dynamic variable's value that is read on the SDK's thread.
 */
abstract class VariableFetcher<T> implements ValueProvider<T> {
    public abstract T getValue();

    @Override
    public T get() {
        return getValue();
    }
}
