/*
 * Base of recorded payloads, serialized as a header (type, sequence number, timestamp, optional
 * user and attributes) followed by a body the subclass writes. toJson uses the full body, while
 * toSummaryJson and toString use the summary form, which defaults to the full body. All header
 * values come from a PayloadBuilder at construction, and the static readers pull the same header
 * keys back out of a JSON object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded payload: the common fields of its builder plus what the subclass writes.
 */
abstract class BasePayload implements EventRecord {
    public static int mode;

    static final String TYPE_KEY = "type";
    static final String SEQUENCE_KEY = "seq";
    static final String TIME_KEY = "time";
    static final String USER_KEY = "user";
    static final String ATTRIBUTES_KEY = "attrs";

    private final PayloadType type;
    private final String userId;
    private final long sequenceNumber;
    private final long timestamp;
    private final Map<String, Object> attributes;

    protected BasePayload(PayloadBuilder<?, ?> builder) {
        this.type = builder.getType();
        this.userId = builder.getUserId();
        this.sequenceNumber = builder.getSequenceNumber();
        this.timestamp = builder.getRecordedTime();
        this.attributes = builder.getAttributes();
    }

    public PayloadType getType() {
        return type;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = writeHeader();
        writePayload(json);
        return json;
    }

    /** The short form: the header and the summary of the payload. */
    public JSONObject toSummaryJson() throws JSONException {
        JSONObject json = writeHeader();
        writeSummary(json);
        return json;
    }

    private JSONObject writeHeader() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE_KEY, type.name());
        json.put(SEQUENCE_KEY, sequenceNumber);
        json.put(TIME_KEY, timestamp);
        // putOpt skips a null user, so the key is left out rather than written as JSON null.
        json.putOpt(USER_KEY, userId);
        if (attributes != null) {
            // Written only when the builder supplied attributes; an empty map still produces an
            // empty object.
            json.put(ATTRIBUTES_KEY, new JSONObject(attributes));
        }
        return json;
    }

    /** Writes the full body of the payload. */
    protected abstract void writePayload(JSONObject json) throws JSONException;

    /** Writes the short form of the payload; the full body unless a subclass leaves details out. */
    protected void writeSummary(JSONObject json) throws JSONException {
        writePayload(json);
    }

    @Override
    public String toString() {
        try {
            return toSummaryJson().toString();
        } catch (JSONException e) {
            return type.name();
        }
    }

    /**
     * getLong throws when the key is missing or not numeric.
     */
    static long getSequenceNumber(JSONObject json) throws JSONException {
        return json.getLong(SEQUENCE_KEY);
    }

    static long getTimestamp(JSONObject json) throws JSONException {
        return json.getLong(TIME_KEY);
    }

    static String getUserId(JSONObject json) throws JSONException {
        // isNull is true for both a missing key and JSON null, so either reads as a null user.
        return json.isNull(USER_KEY) ? null : json.getString(USER_KEY);
    }

    /**
     * Returns a new map on every call; a missing or non-object attributes entry gives an empty
     * map.
     */
    static Map<String, Object> getAttributes(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONObject attributes = json.optJSONObject(ATTRIBUTES_KEY);
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their org.json types, so a nested object stays a JSONObject.
                map.put(key, attributes.get(key));
            }
        }
        return map;
    }
}
