/*
 * Visitor that appends each visited Variant, in visit order, to a caller-supplied raw list that it
 * shares rather than copies.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends Visitor {
    VariantCollector(VariantStore outer, List variants) {
        this.outer = outer;
        this.variants = variants;
    }

    @Override
    public boolean visit(Variant variant) {
        variants.add(variant);

        return true;
    }

    final List variants;
    final VariantStore outer;
}
