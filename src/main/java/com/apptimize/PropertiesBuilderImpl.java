/*
 * Concrete AttributesPayload builder; self() returns this so the inherited setters keep returning
 * the concrete type.
 */
package com.apptimize;

class PropertiesBuilderImpl extends PropertiesBuilder<PropertiesBuilderImpl> {

    protected PropertiesBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override
    protected PropertiesBuilderImpl self() {
        return this;
    }

}
