package com.apptimize;

class PropertiesBuilderImpl extends PropertiesBuilder<PropertiesBuilderImpl> {

    protected PropertiesBuilderImpl(PayloadType m) {
        super(m);
    }

    @Override
    protected PropertiesBuilderImpl self() {
        return this;
    }

}
