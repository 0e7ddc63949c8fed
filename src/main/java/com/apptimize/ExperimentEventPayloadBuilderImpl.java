/*
 * A concrete experiment-event payload builder; self returns this, so inherited builder methods
 * keep this type.
 */
package com.apptimize;

class ExperimentEventPayloadBuilderImpl extends ExperimentEventPayloadBuilder<ExperimentEventPayloadBuilderImpl> {

    protected ExperimentEventPayloadBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected ExperimentEventPayloadBuilderImpl self() {
        return this;
    }
}
