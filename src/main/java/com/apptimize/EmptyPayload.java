/*
 * Payload of the empty type whose body writes no fields, so its JSON holds only what BasePayload
 * itself writes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EmptyPayload extends BasePayload {
    public static BaseBuilder<?> createBuilder() {
        return new BaseBuilderImpl(PayloadType.EMPTY);
    }

    protected EmptyPayload(BaseBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
    }
}
