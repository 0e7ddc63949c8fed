/*
 * A concrete event-list builder whose self returns this, which closes the self-typed generic.
 */
package com.apptimize;

class EventListBuilderImpl extends EventListBuilder<EventListBuilderImpl> {

    protected EventListBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected EventListBuilderImpl self() {
        return this;
    }
}
