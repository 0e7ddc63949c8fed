/*
 * Concrete TagPayload builder whose self() returns this, closing the fluent generic chain.
 */
package com.apptimize;

class ActionBuilderImpl extends TaggedBuilder<ActionBuilderImpl> {

    protected ActionBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected ActionBuilderImpl self() {
        return this;
    }

}
