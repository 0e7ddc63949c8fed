package com.apptimize;

/**
 * Visitor of the experiment config tree; each method returns whether the walk goes on. By default every node is
 * passed over.
 */
abstract class Visitor {
    public boolean visit(Variant variant) {
        return true;
    }

    public boolean visit(MessageFormatter value) {
        return true;
    }

    public boolean visit(ExperimentRun experiment) {
        return true;
    }

    public boolean visit(ExperimentConfig experiment) {
        return true;
    }
}
