package com.apptimize;

import org.json.JSONArray;

/**
 * The value of a code-block test: the name of the test's method that the variant runs.
 */
public class TestMethodRef extends Experiment {
    private final String methodName;

    public TestMethodRef(String key, String methodName, boolean usesDefault, String type, Object value) {
        super(key, type, value != null ? value : methodName, usesDefault);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public JSONArray toJson() {
        return super.toJson().put("method").put(methodName);
    }
}
