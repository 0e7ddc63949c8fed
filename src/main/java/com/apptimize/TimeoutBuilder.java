/*
 * Collects a timeout and an interval as longs for a TimeoutPayload. The setters chain through
 * self(), and build passes the builder to the payload, which reads both values through the static
 * getters.
 */
package com.apptimize;

public abstract class TimeoutBuilder<T extends TimeoutBuilder<T>> extends PayloadBuilder<T, TimeoutPayload> {
    /**
     * Both values stay 0 when their setter is never called, and no range is checked.
     */
    private long timeout;
    private long interval;

    public TimeoutBuilder(PayloadType type) {
        super(type);
    }

    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    public T setInterval(long interval) {
        this.interval = interval;
        return self();
    }

    @Override
    public TimeoutPayload build() {
        return new TimeoutPayload(this);
    }

    static long getTimeout(TimeoutBuilder builder) {
        return builder.timeout;
    }

    static long getInterval(TimeoutBuilder builder) {
        return builder.interval;
    }
}
