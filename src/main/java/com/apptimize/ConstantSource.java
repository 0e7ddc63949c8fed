package com.apptimize;

import org.json.JSONObject;

/**
 * Filter operand read from the device's constants (device attributes such as OS and app
 * versions); its strings compare as version numbers.
 */
class ConstantSource extends RuleOperand {
    private final String key;

    ConstantSource(String key) {
        this.key = key;
    }

    @Override
    public boolean matches(EvalContext context) {
        return true;
    }

    @Override
    public Object evaluate(EvalContext context) {
        return context.getDeviceAttributes().get(key);
    }

    @Override
    public void writeTo(JSONObject object) {
        JsonUtil.put(object, FilterRule.strings[56], key);
    }

    @Override
    public void reset() {
    }
}
