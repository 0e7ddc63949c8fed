package com.apptimize;

class ActionBuilderImpl extends ActionBuilder<ActionBuilderImpl> {

    protected ActionBuilderImpl(PayloadContext manager) {
        super(manager);
    }

    @Override protected ActionBuilderImpl self() {
        return this;
    }

}
