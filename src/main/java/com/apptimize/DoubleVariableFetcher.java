/*
 * Fetches a Double variable by handing this fetcher and a holder seeded with defaultValue to a
 * DoubleFetchTask.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableFetcher extends VariableFetcher<Double> {
    final double defaultValue;
    final ApptimizeOptions options;
    final String varName;

    DoubleVariableFetcher(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double getValue() {
        AtomicReference reference = new AtomicReference(this.defaultValue);
        ThreadDispatcher.runInline(new DoubleFetchTask(this, reference));
        // Read after runInline returns, so the result is defaultValue unless the task stored
        // something else first.
        return (Double)reference.get();
    }
}
