package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded event; a timestamp or sequence number of -1 means it was never recorded.
 */
interface EventRecord {
    long getTimestamp();

    long getSequenceNumber();

    JSONObject toJson() throws JSONException;
}
