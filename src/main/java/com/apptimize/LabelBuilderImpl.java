package com.apptimize;

class LabelBuilderImpl extends LabelBuilder<LabelBuilderImpl> {

    protected LabelBuilderImpl(PayloadType manager) {
        super(manager);
    }

    @Override protected LabelBuilderImpl self() {
        return this;
    }
}
