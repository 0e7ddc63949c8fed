package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingPayload extends BasePayload {
    private long startTime;
    private long endTime;
    private long elapsed;

    public static TimingBuilder<?> createBuilder() {
        return new TimingBuilderImpl(PayloadType.TIMING);
    }

    protected TimingPayload(TimingBuilder<?> builder) {
        super(builder);

        this.startTime = TimingBuilder.getStartDelay(builder);
        this.endTime = TimingBuilder.getDuration(builder);
        this.elapsed = TimingBuilder.getPeriod(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        json.put("", this.startTime);
        json.put("", this.endTime);
        json.put("", this.elapsed);
    }

    @Override
    protected void writeSummary(JSONObject json) throws JSONException {
    }
}
