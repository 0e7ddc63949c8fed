package com.apptimize;

import java.util.List;

class ExtendedVariantCollector extends Visitor {
    ExtendedVariantCollector(VariantStore outerClass, List variants) {
        this.outer = outerClass;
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
