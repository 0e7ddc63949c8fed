/*
 * Forwards recorded and cleared events, and batches that are ready or sent, to the shared
 * EventListenerContexts. Each call also passes the eventContext inherited from EventListenerBase.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class ExperimentEventRelay extends EventListenerBase {
    /**
     * The same object handed to the superclass constructor, kept here so the overrides can call it
     * directly.
     */
    final EventListenerContexts manager;

    public ExperimentEventRelay(EventListenerContexts manager) {
        super(manager);
        this.manager = manager;
    }


    @Override
    public void onEventRecorded(String name, String details) {
        manager.recordEvent(eventContext, name, details);
    }

    @Override
    public void onEventCleared(String name) {
        manager.clearEvent(eventContext, name);
    }

    @Override
    public void onBatchReady(List<BasePayload> payloads) {
        manager.onBatchReady(eventContext, payloads);
    }

    @Override
    public void onBatchSent(List<JSONObject> response) {
        manager.onBatchSent(eventContext, response);
    }
}
