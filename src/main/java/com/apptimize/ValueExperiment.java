package com.apptimize;

import org.json.JSONArray;

/**
 * The value of a container variable (list, map): it also carries the type of its elements.
 */
public class ValueExperiment extends Experiment {
    private final String jsonType;

    public ValueExperiment(String key, String type, String jsonType, Object value, boolean usesDefault) {
        super(key, type, value, usesDefault);
        this.jsonType = jsonType;
    }

    public String getJsonType() {
        return jsonType;
    }

    @Override
    public JSONArray toJson() {
        return super.toJson().put("jsonType").put(jsonType);
    }
}
