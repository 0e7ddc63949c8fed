package com.apptimize;

import org.json.JSONObject;

/**
 * Filter operand read by name from the evaluation context's values
 * (user and device attributes, flags, experiment keys).
 */
class ContextSource extends RuleOperand {
    private final String key;

    ContextSource(String key) {
        this.key = key;
    }

    @Override
    public Object evaluate(EvalContext context) {
        return FilterRule.lookupProperty(key, context.getValueLookup());
    }

    @Override
    public void writeTo(JSONObject object) {
        JsonUtil.put(object, FilterRule.strings[66], key);
    }

    @Override
    public void reset() {
    }
}
