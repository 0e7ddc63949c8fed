/*
 * Concrete CustomAttributesPayload builder; self() returns this to close the fluent generic chain.
 */
package com.apptimize;

class ExtrasBuilderImpl extends ExtrasBuilder<ExtrasBuilderImpl> {

    protected ExtrasBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected ExtrasBuilderImpl self() {
        return this;
    }

}
