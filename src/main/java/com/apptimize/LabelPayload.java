/*
 * Payload carrying one string, the label, copied from its builder at construction and written
 * under the "label" key when serialized.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the user id that was replaced when the identity changed.
 */
class LabelPayload extends BasePayload {
    static final String LABEL_KEY = "label";
    private final String label;

    public static LabelBuilder<?> createBuilder() {
        return new LabelBuilderImpl(PayloadType.LABEL);
    }

    protected LabelPayload(LabelBuilder<?> builder) {
        super(builder);
        this.label = LabelBuilder.getLabel(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        // putOpt leaves the key out entirely when the label is null, so no null entry appears in
        // the JSON.
        json.putOpt(LABEL_KEY, this.label);
    }
}
