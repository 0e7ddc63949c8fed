package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener of the event pipeline bound to one context of an {@link EventListenerContexts}.
 */
public abstract class EventListenerBase {
    final Object eventContext;

    protected EventListenerBase(EventListenerContexts manager) {
        this.eventContext = manager.newContext();
    }

    public abstract void onEventRecorded(String name, String details);

    public abstract void onEventCleared(String name);

    public abstract void onBatchReady(List<BasePayload> payloads);

    public abstract void onBatchSent(List<JSONObject> response);
}
