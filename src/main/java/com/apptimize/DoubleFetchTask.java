package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a double dynamic variable of the running SDK into the fetcher's result (left at the default otherwise).
 */
class DoubleFetchTask extends BaseTask {
    final DoubleVariableFetcher fetcher;
    final AtomicReference result;

    DoubleFetchTask(DoubleVariableFetcher fetcher, AtomicReference result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.attributeStore;
        if (manager != null) {
            result.set(manager.getVariableValue(ApptimizeVar.of(fetcher.varName, Double.valueOf(fetcher.defaultValue))));
        }
    }
}
