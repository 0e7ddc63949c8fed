package com.apptimize;

class ActionBuilderImpl extends TaggedBuilder<ActionBuilderImpl> {

    protected ActionBuilderImpl(PayloadType manager) {
        super(manager);
    }

    @Override protected ActionBuilderImpl self() {
        return this;
    }

}
