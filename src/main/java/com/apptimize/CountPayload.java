/*
 * Carries one integer count taken from a count builder and writes it as the payload body.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CountPayload extends BasePayload {
    private int count;

    public static CountBuilder<?> createBuilder() {
        return new CountBuilderImpl(PayloadType.COUNT);
    }

    protected CountPayload(CountBuilder<?> builder) {
        super(builder);

        this.count = CountBuilder.getCount(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        json.put("", this.count);
    }

    /**
     * Replaces the inherited summary step with one that writes nothing for this payload.
     */
    @Override
    protected void writeSummary(JSONObject json) throws JSONException {
    }
}
