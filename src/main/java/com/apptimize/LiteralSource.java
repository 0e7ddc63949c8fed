package com.apptimize;

import org.json.JSONObject;

/**
 * Filter operand that is the literal value written in the rule.
 */
class LiteralSource extends RuleOperand {
    private final String literal;

    LiteralSource(String literal) {
        this.literal = literal;
    }

    @Override
    public Object evaluate(EvalContext context) {
        return literal;
    }

    @Override
    public void writeTo(JSONObject object) {
        JsonUtil.put(object, FilterRule.strings[59], literal);
    }

    @Override
    public void reset() {
    }
}
