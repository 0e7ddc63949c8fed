package com.apptimize;

/**
 * A getter of a value that is read on the SDK's thread (see {@link ThreadDispatcher#runInline}).
 */
abstract class ValueFetcher<T> implements ValueProvider<T> {
    public abstract T fetchTestInfo();

    @Override
    public T get() {
        return fetchTestInfo();
    }
}
