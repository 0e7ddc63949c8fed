/*
 * Captures a name and an attribute map from a properties builder and writes both into the payload
 * JSON, with the map as a nested JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AttributesPayload extends BasePayload {
    private final String name;
    private final Map<String, Object> attributes;

    public static PropertiesBuilder<?> createBuilder() {
        return new PropertiesBuilderImpl(PayloadType.ATTRIBUTES);
    }

    protected AttributesPayload(PropertiesBuilder<?> builder) {
        super(builder);

        this.name = PropertiesBuilder.getName(builder);
        // The map is copied into a new HashMap before being wrapped, so later changes to the
        // builder's map do not reach this payload.
        this.attributes = Collections.unmodifiableMap(new HashMap<>(PropertiesBuilder.getProperties(builder)));
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        json.put("" , this.name);
        json.put("",  new JSONObject(this.attributes));
    }
}
