/*
 * Concrete CountBuilder whose self() returns this, so chained setters yield a CountBuilderImpl.
 */
package com.apptimize;

class CountBuilderImpl extends CountBuilder<CountBuilderImpl> {

    protected CountBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected CountBuilderImpl self() {
        return this;
    }
}
