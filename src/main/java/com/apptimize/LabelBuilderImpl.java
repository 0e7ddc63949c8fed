package com.apptimize;

class LabelBuilderImpl extends LabelBuilder<LabelBuilderImpl> {

    protected LabelBuilderImpl(PayloadContext manager) {
        super(manager);
    }

    @Override protected LabelBuilderImpl self() {
        return this;
    }
}
