package com.apptimize;

class ExtrasBuilderImpl extends ExtrasBuilder<ExtrasBuilderImpl> {

    protected ExtrasBuilderImpl(PayloadType manager) {
        super(manager);
    }

    @Override protected ExtrasBuilderImpl self() {
        return this;
    }

}
