/*
 * Collects a start delay, a period and a duration as longs for a TimingPayload. Each setter
 * returns self() for chaining, and build hands the builder to TimingPayload, which reads the
 * fields through the static getters.
 */
package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends PayloadBuilder<T, TimingPayload> {
    /**
     * A value whose setter is never called stays 0; the setters accept any long, negatives
     * included.
     */
    private long startDelay;
    private long period;
    private long duration;

    public TimingBuilder(PayloadType type) {
        super(type);
    }

    public T setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return self();
    }

    public T setPeriod(long period) {
        this.period = period;
        return self();
    }

    public T setDuration(long duration) {
        this.duration = duration;
        return self();
    }

    @Override
    public TimingPayload build() {
        return new TimingPayload(this);
    }

    static long getStartDelay(TimingBuilder builder) {
        return builder.startDelay;
    }

    static long getPeriod(TimingBuilder builder) {
        return builder.period;
    }

    static long getDuration(TimingBuilder builder) {
        return builder.duration;
    }
}
