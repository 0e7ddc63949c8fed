/*
 * Concrete TimingPayload builder; self() returns this to close the fluent generic chain.
 */
package com.apptimize;

class TimingBuilderImpl extends TimingBuilder<TimingBuilderImpl> {

    protected TimingBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected TimingBuilderImpl self() {
        return this;
    }
}
