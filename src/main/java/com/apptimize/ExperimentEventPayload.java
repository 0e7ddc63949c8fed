package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Payload for sending experiment events.
 */
class ExperimentEventPayload extends BasePayload {

    private final int variantId;
    private final Set<Long> userIds;
    private final List<EventRecord> events;

    /**
     * Creates an Experiment Events Payload Builder
     * @return The builder to construct the payload.
     */
    public static ExperimentEventPayloadBuilder<?> create() {
        return new ExperimentEventPayloadBuilderImpl(PayloadType.EXPERIMENT_EVENTS);
    }

    protected ExperimentEventPayload(ExperimentEventPayloadBuilder<?> builder) {
        super(builder);
        this.variantId = builder.getVariantId();
        this.userIds = Collections.unmodifiableSet(new HashSet<Long>(builder.getUserIds()));
        this.events = new ArrayList<EventRecord>(builder.getEvents());
    }

    @Override
    protected void writePayload(JSONObject object) throws JSONException {
        object.put("", this.variantId);
        object.put("", new JSONArray(this.userIds));

        JSONArray events = new JSONArray();
        for (EventRecord e : this.events) {
            if (e.getTimestamp() != -1 && e.getSequenceNumber() != -1) events.put(e.toJson());
        }
        if(events.length() > 0) object.put(ExperimentEventPayload.eventsKey, events);
    }

    private static final String eventsKey;

    static {
        // each character is XORed with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        eventsKey = new String(chars).intern();
    }
}
