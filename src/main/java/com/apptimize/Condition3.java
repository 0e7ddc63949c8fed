package com.apptimize;

import org.json.JSONObject;

abstract class Condition3 {

    public boolean matches(EvaluationContext args) {
        return false;
    }

    public abstract Object evaluate(EvaluationContext args);
    public abstract void writeTo(JSONObject object);
    public abstract void reset();
}
