package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Payload for sending custom attributes.
 */
class CustomAttributesPayload extends BasePayload {

    private final String name;
    private final EventType source;

    private final Map<String, Object> attributes;
    /**
     * Creates a Custom Attributes Payload Builder
     * @return The builder to construct the payload.
     */
    public static CustomAttributesPayloadBuilder<?> create() {
        return new CustomAttributesPayloadBuilderImpl(PayloadType.CUSTOM_ATTRIBUTES);
    }

    protected CustomAttributesPayload(CustomAttributesPayloadBuilder<?> builder) {
        super(builder);
        this.name = builder.getName();
        this.source = builder.getSource();
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(builder.getAttributes()));
    }

    @Override
    protected void writePayload(JSONObject object) throws JSONException {
        writeSummary(object);
        object.put("", new JSONObject(this.attributes));
    }

    @Override
    protected void writeSummary(JSONObject object) throws JSONException {
        object.put("", this.name);
        object.put("", this.source.getKey());
    }

}
