package com.apptimize;

import java.util.List;

/**
 * The tests of a config as a tree to walk: each test, then the value nodes of its variant.
 */
class VariantStore {
    private final List<ExperimentRun> runs;

    VariantStore(List<ExperimentRun> runs) {
        this.runs = runs;
    }

    void walk(Visitor visitor) {
        for (ExperimentRun run : runs) {
            if (!visitor.visit(run)) {
                continue;
            }
            for (MessageFormatter value : run.getValues()) {
                if (!value.accept(visitor)) {
                    break;
                }
            }
        }
    }
}
