package com.apptimize;

/**
 * An event waiting to be recorded: the builder that makes its payload.
 */
class PayloadTask<B extends PayloadBuilder<B, P>, P extends BasePayload> {
    final B builder;

    PayloadTask(B builder) {
        this.builder = builder;
    }
}
