package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads an int dynamic variable of the running SDK into the result (left at the default otherwise).
 */
class IntVariableLookup extends BaseTask {
    final IntVariable variable;
    final AtomicInteger result;

    IntVariableLookup(IntVariable variable, AtomicInteger result) {
        this.variable = variable;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.attributeStore;
        if (manager != null) {
            Integer value = manager.getVariableValue(ApptimizeVar.of(variable.varName, Integer.valueOf(variable.defaultValue)));
            if (value != null) result.set(value.intValue());
        }
    }
}
