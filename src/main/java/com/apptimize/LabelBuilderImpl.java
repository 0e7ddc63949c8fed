/*
 * Concrete LabelPayload builder; self() returns this to close the fluent generic chain.
 */
package com.apptimize;

class LabelBuilderImpl extends LabelBuilder<LabelBuilderImpl> {

    protected LabelBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected LabelBuilderImpl self() {
        return this;
    }
}
