package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple dispatcher which queues PayloadTask objects prior to a PayloadHandler being created/attached.
 * Subsequently, the dispatcher will forward all queued PayloadTask objects to the
 * PayloadHandler upon attach().
 */
public class DeferredDispatcher {
    private List<PayloadTask<?, ?>> pending = new ArrayList<PayloadTask<?, ?>>();
    private PayloadHandler handler;

    /**
     * Attach a PayloadHandler to this dispatcher.
     * Will forward all previously dispatched payloads to the handler.
     * @param handler PayloadHandler to attach & forward events to.
     */
    public synchronized void attach(PayloadHandler handler) {
        if (this.handler == null) {
            this.handler = handler;
            for (PayloadTask<?, ?> payload : this.pending) {
                handler.enqueue(payload, DispatchPriority.DEFAULT);
            }
        }
    }

}
