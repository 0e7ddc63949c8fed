/*
 * Carries three timing values read from a timing builder (a start delay, a duration and a period)
 * and writes them as the payload body.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingPayload extends BasePayload {
    private long startDelay;
    private long duration;
    private long period;

    public static TimingBuilder<?> createBuilder() {
        return new TimingBuilderImpl(PayloadType.TIMING);
    }

    protected TimingPayload(TimingBuilder<?> builder) {
        super(builder);

        this.startDelay = TimingBuilder.getStartDelay(builder);
        this.duration = TimingBuilder.getDuration(builder);
        this.period = TimingBuilder.getPeriod(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        json.put("", this.startDelay);
        json.put("", this.duration);
        json.put("", this.period);
    }

    /**
     * Replaces the inherited summary step with one that writes nothing, so the timing values
     * appear only in the payload body.
     */
    @Override
    protected void writeSummary(JSONObject json) throws JSONException {
    }
}
