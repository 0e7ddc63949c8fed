package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps, per listener context, the events recorded and not cleared, and the payloads
 * handed to an upload and not confirmed sent yet.
 */
public class ExperimentManager2 {
    private final Map<Object, Map<String, String>> recorded = new HashMap<Object, Map<String, String>>();
    private final Map<Object, List<BasePayload>> unsent = new HashMap<Object, List<BasePayload>>();

    synchronized Object newContext() {
        Object context = new Object();
        recorded.put(context, new LinkedHashMap<String, String>());
        unsent.put(context, new ArrayList<BasePayload>());
        return context;
    }

    synchronized void recordEvent(Object context, String name, String details) {
        recorded.get(context).put(name, details);
    }

    synchronized void clearEvent(Object context, String name) {
        recorded.get(context).remove(name);
    }

    synchronized void onBatchReady(Object context, List<BasePayload> payloads) {
        unsent.get(context).addAll(payloads);
    }

    /** Drops the payloads whose sequence numbers are in the sent batch. */
    synchronized void onBatchSent(Object context, List<JSONObject> sent) {
        for (JSONObject event : sent) {
            long sequenceNumber = event.optLong(BasePayload.SEQUENCE_KEY, -1);
            Iterator<BasePayload> it = unsent.get(context).iterator();
            while (it.hasNext()) {
                if (it.next().getSequenceNumber() == sequenceNumber) {
                    it.remove();
                }
            }
        }
    }
}
