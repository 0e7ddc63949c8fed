/*
 * Visitor that appends each visited Variant and ExperimentRun, in visit order, to one
 * caller-supplied raw list.
 */
package com.apptimize;

import java.util.List;

class ExtendedVariantCollector extends Visitor {
    ExtendedVariantCollector(VariantStore store, List variants) {
        this.outer = store;
        this.variants = variants;
    }

    @Override
    public boolean visit(Variant variant) {
        variants.add(variant);
        return true;
    }

    @Override
    public boolean visit(ExperimentRun experiment) {
        variants.add(experiment);
        return true;
    }

    final List variants;
    final VariantStore outer;
}
