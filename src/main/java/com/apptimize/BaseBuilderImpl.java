package com.apptimize;

public class BaseBuilderImpl extends BaseBuilder<BaseBuilderImpl> {

    protected BaseBuilderImpl(PayloadType manager) {
        super(manager);
    }

    @Override
    public BaseBuilderImpl self() {
        return this;
    }

}
