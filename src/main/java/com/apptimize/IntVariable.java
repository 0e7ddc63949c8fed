/*
 * Integer flag that starts each read from a fixed default and lets a lookup step replace it before
 * the value is returned.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariable extends BuildFlags<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntVariable(int defaultValue, String varName,
            ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        // The holder begins at the default, so it is what comes back if the inline lookup leaves
        // it unchanged.
        final AtomicInteger result = new AtomicInteger(defaultValue);

        ThreadDispatcher.runInline(new IntVariableLookup(this, result));

        return result.get();
    }
}
