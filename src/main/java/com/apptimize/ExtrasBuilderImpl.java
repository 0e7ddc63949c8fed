package com.apptimize;

class ExtrasBuilderImpl extends ExtrasBuilder<ExtrasBuilderImpl> {

    protected ExtrasBuilderImpl(PayloadContext manager) {
        super(manager);
    }

    @Override protected ExtrasBuilderImpl self() {
        return this;
    }

}
