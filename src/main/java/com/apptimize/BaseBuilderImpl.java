/*
 * Concrete EmptyPayload builder; self() returns this so inherited setters keep the concrete type.
 */
package com.apptimize;

public class BaseBuilderImpl extends BaseBuilder<BaseBuilderImpl> {

    protected BaseBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override
    public BaseBuilderImpl self() {
        return this;
    }

}
