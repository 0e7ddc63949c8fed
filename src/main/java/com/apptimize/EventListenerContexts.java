package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Hands out the listener contexts of the event pipeline; the events and payloads reported for them are not kept.
 */
public class EventListenerContexts {
    Object newContext() {
        return new Object();
    }

    void recordEvent(Object context, String name, String details) {
    }

    void clearEvent(Object context, String name) {
    }

    void onBatchReady(Object context, List<BasePayload> payloads) {
    }

    void onBatchSent(Object context, List<JSONObject> sent) {
    }
}
