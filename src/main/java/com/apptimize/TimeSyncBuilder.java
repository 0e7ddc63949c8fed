package com.apptimize;

/**
 * Builds the record sent when the clock went back: the range of the event that showed it,
 * the time it is synced to, and the clock's time when it was made.
 */
final class TimeSyncBuilder extends PayloadBuilder<TimeSyncBuilder, TimeSyncPayload> {
    private long startTime;
    private long endTime;
    private long syncTime;
    private long clockTime = -1;

    TimeSyncBuilder() {
        super(PayloadType.TIME_SYNC);
    }

    public TimeSyncBuilder setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public TimeSyncBuilder setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public TimeSyncBuilder setClock(Clock clock) {
        this.clockTime = clock != null ? clock.now() : -1;
        return this;
    }

    /** Time the sync record is placed at in the event sequence. */
    public TimeSyncBuilder setEventTime(long eventTime) {
        return setTimestamp(eventTime).setEndTimestamp(eventTime);
    }

    public TimeSyncBuilder setSyncTime(long syncTime) {
        this.syncTime = syncTime;
        return this;
    }

    @Override
    public TimeSyncPayload build() {
        return new TimeSyncPayload(this);
    }

    @Override
    protected TimeSyncBuilder self() {
        return this;
    }

    static long getStartTime(TimeSyncBuilder builder) {
        return builder.startTime;
    }

    static long getEndTime(TimeSyncBuilder builder) {
        return builder.endTime;
    }

    static long getSyncTime(TimeSyncBuilder builder) {
        return builder.syncTime;
    }

    static long getClockTime(TimeSyncBuilder builder) {
        return builder.clockTime;
    }
}
