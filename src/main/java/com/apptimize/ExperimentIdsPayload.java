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
 * A Payload for sending experiment ids and events.
 */
class ExperimentIdsPayload extends BasePayload {

    private final Set<Long> userIds;
    private final List<EventRecord> events;

    public static ExperimentIdsPayloadBuilder<?> create() {
        return new ExperimentIdsPayloadBuilderImpl(PayloadType.EXPERIMENT_IDS);
    }

    protected ExperimentIdsPayload(ExperimentIdsPayloadBuilder<?> builder) {
        super(builder);
        this.userIds = Collections.unmodifiableSet(new HashSet<Long>(builder.getUserIds()));
        this.events = new ArrayList<EventRecord>(builder.getEvents());
    }

    @Override
    protected void writePayload(JSONObject object) throws JSONException {
        writeSummary(object);
        JSONArray events = new JSONArray();
        for (EventRecord e : this.events) {
            if (e.getTimestamp() != -1 && e.getSequenceNumber() != -1) events.put(e.toJson());
        }
        if(events.length() > 0) object.put(ExperimentIdsPayload.eventsKey, events);
    }

    @Override
    protected void writeSummary(JSONObject object) throws JSONException {
        object.put("", new JSONArray(this.userIds));
    }

    private static final String eventsKey;

    static {
        // each character is XORed with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        eventsKey = new String(chars).intern();
    }
}
