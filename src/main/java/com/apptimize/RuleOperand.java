/*
 * Base of operands that evaluate against a context, write themselves to JSON and reset; matches is
 * false unless overridden.
 */
package com.apptimize;

import org.json.JSONObject;

abstract class RuleOperand {

    public boolean matches(EvalContext args) {
        return false;
    }

    public abstract Object evaluate(EvalContext args);
    public abstract void writeTo(JSONObject object) throws org.json.JSONException;
    public abstract void reset();
}
