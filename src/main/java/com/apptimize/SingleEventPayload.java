package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Payload for sending a single event.
 */
class SingleEventPayload extends BasePayload {
    private final long eventId;
    private final EventRecord event;

    /**
     * Creates a Single Event Payload Builder
     * @return The builder to construct the payload.
     */
    public static SingleEventPayloadBuilder<?> create() {
        return new SingleEventPayloadBuilderImpl(PayloadType.SINGLE_EVENT);
    }

    protected SingleEventPayload(SingleEventPayloadBuilder<?> builder) {
        super(builder);
        this.eventId = builder.getEventId();
        this.event = builder.getEvent();
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        json.put("", this.eventId);
        if (this.event != null && this.event.getTimestamp() != -1 && this.event.getSequenceNumber() != -1) {
            json.put(SingleEventPayload.eventKey, this.event.toJson());
        }
    }

    private static final String eventKey;

    static {
        // each character is XORed with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        eventKey = new String(chars).intern();
    }
}
