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
    public static ExtrasBuilder<?> create() {
        return new ExtrasBuilderImpl(PayloadType.CUSTOM_ATTRIBUTES);
    }

    protected CustomAttributesPayload(ExtrasBuilder<?> builder) {
        super(builder);
        this.name = ExtrasBuilder.getName(builder);
        this.source = ExtrasBuilder.getHandler(builder);
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(ExtrasBuilder.getExtras(builder)));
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
