/*
 * Rule operand that evaluates to the context's attribute under its key, and serializes only that
 * key into JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Filter operand read from the user's attributes.
 */
class AttributeSource extends RuleOperand {
    private final String key;
    private final EventSink owner;

    AttributeSource(String key, EventSink owner) {
        this.key = key;
        this.owner = owner;
    }

    @Override
    public Object evaluate(EvalContext context) {
        return context.getAttributes().get(key);
    }

    @Override
    public void writeTo(JSONObject object) {
        JsonUtil.put(object, FilterRule.strings[60], key);
    }

    /**
     * Nothing is cached, so there is nothing to clear.
     */
    @Override
    public void reset() {
    }
}
