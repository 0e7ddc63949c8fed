/*
 * Holds a list of event components from a builder and writes them as a JSON array built by
 * Component.toJsonArray.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EventListPayload extends BasePayload {
    private final List<Component> events;

    public static EventListBuilder<?> createBuilder() {
        return new EventListBuilderImpl(PayloadType.EVENTS);
    }

    protected EventListPayload(EventListBuilder<?> builder) {
        super(builder);

        // The list is copied so that edits to the builder's list after construction do not change
        // this payload.
        this.events = new ArrayList<>(EventListBuilder.getEvents(builder));
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        json.put("" , Component.toJsonArray(this.events));
    }
}
