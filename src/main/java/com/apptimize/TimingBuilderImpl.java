package com.apptimize;

class TimingBuilderImpl extends TimingBuilder<TimingBuilderImpl> {

    protected TimingBuilderImpl(PayloadType manager) {
        super(manager);
    }

    @Override protected TimingBuilderImpl self() {
        return this;
    }
}
