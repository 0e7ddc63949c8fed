/*
 * A concrete experiment-ids payload builder; self returns this, so inherited builder methods keep
 * this type.
 */
package com.apptimize;

class ExperimentIdsPayloadBuilderImpl extends ExperimentIdsPayloadBuilder<ExperimentIdsPayloadBuilderImpl> {

    protected ExperimentIdsPayloadBuilderImpl(PayloadType type) {
        super(type);
    }

    @Override protected ExperimentIdsPayloadBuilderImpl self() {
        return this;
    }
}
