/*
 * Self-typed builder that holds a count and builds a CountPayload from itself; setCount returns
 * self() so chained calls keep the concrete subclass type.
 */
package com.apptimize;

public abstract class CountBuilder<T extends CountBuilder<T>> extends PayloadBuilder<T, CountPayload> {
    private int count;

    public CountBuilder(PayloadType type) {
        super(type);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    @Override
    public CountPayload build() {
        return new CountPayload(this);
    }

    /**
     * Static accessor for the private count, which stays 0 if setCount is never called.
     */
    static int getCount(CountBuilder builder) {
        return builder.count;
    }
}
