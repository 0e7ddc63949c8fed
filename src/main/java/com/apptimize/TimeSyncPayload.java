/*
 * Copies the four times from a TimeSyncBuilder once, at construction, and writes them as numbers
 * under the start, end, sync and clock keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Payload telling that the clock went back, and the times to line the events up again.
 */
class TimeSyncPayload extends BasePayload {
    static final String START_KEY = "start";
    static final String END_KEY = "end";
    static final String SYNC_KEY = "sync";
    static final String CLOCK_KEY = "clock";
    private final long startTime;
    private final long endTime;
    private final long syncTime;
    private final long clockTime;

    public static TimeSyncBuilder createBuilder() {
        return new TimeSyncBuilder();
    }

    protected TimeSyncPayload(TimeSyncBuilder builder) {
        super(builder);
        this.startTime = TimeSyncBuilder.getStartTime(builder);
        this.endTime = TimeSyncBuilder.getEndTime(builder);
        this.syncTime = TimeSyncBuilder.getSyncTime(builder);
        // clockTime is -1 when the builder got no clock or a null one, since the builder starts at
        // -1 and setClock(null) sets -1.
        this.clockTime = TimeSyncBuilder.getClockTime(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        // put with primitive longs means all four keys are always written; a setter that was never
        // called leaves 0 (for clock, -1).
        json.put(START_KEY, this.startTime);
        json.put(END_KEY, this.endTime);
        json.put(SYNC_KEY, this.syncTime);
        json.put(CLOCK_KEY, this.clockTime);
    }
}
