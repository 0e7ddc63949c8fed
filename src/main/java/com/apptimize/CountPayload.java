package com.apptimize;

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
    protected void fillJson(JSONObject json) {
        json.put("", this.count);
    }

    @Override
    protected void skipDetails(JSONObject json) {
    }
}
