/*
 * Takes the timeout and interval from a TimeoutBuilder when built and writes both as numbers under
 * the timeout and interval keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Payload for a timeout and its interval.
 */
class TimeoutPayload extends BasePayload {
    static final String TIMEOUT_KEY = "timeout";
    static final String INTERVAL_KEY = "interval";
    private final long timeout;
    private final long interval;

    protected TimeoutPayload(TimeoutBuilder<?> builder) {
        super(builder);
        this.timeout = TimeoutBuilder.getTimeout(builder);
        this.interval = TimeoutBuilder.getInterval(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        // Both values are primitive longs written with put, so both keys are always present, even
        // when zero.
        json.put(TIMEOUT_KEY, this.timeout);
        json.put(INTERVAL_KEY, this.interval);
    }
}
