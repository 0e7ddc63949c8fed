package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for records identified by a local id and an optional server id.
 */
public abstract class SyncableRecord {
    private static final String[] lookupStrings = new String[7];

    static { // decode the lookup strings
        String[] strings = new String[]{"", "", "", "", "", "", ""};
        byte[] xorKey = new byte[] {24, 35, 98, 4, 95};
        for (int s = 0; s < strings.length; ++s) {
            char[] chars = strings[s].toCharArray();
            byte keyIndex = 0;
            for (int c = 0; c < chars.length; c++) {
                chars[c] = (char) (((int) chars[c]) ^ xorKey[keyIndex]);
                keyIndex = (byte)((keyIndex + 1) % xorKey.length);
            }
            lookupStrings[s] = new String(chars).intern();
        }
    }

    /**
     * Server-assigned ID. Has to be a Long so we can tell if it has not been set yet.
     */
    private Long serverId = null;
    private long localId = 0;

    private static Long nextLocalId = 1L;

    public static boolean debugEnabled = false;

    protected SyncableRecord(JSONObject responseJSON) {
        // lock on the class: nextLocalId is replaced by every increment
        synchronized (SyncableRecord.class) {
            localId = nextLocalId++;
        }

        if (responseJSON != null) {
            try {
                serverId = responseJSON.getLong(lookupStrings[0]);
            } catch (JSONException ignored) {
            }
        }
        DebugTrace.log(lookupStrings[1], this);
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
        DebugTrace.log(lookupStrings[6], this);
    }

    public Long getServerId() {
        return serverId;
    }

    /**
     * Creates a JSON object and writes the record's server id into it
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    /**
     * Writes the server id into the given JSON object, if it is set
     */
    public void writeJson(JSONObject json) throws JSONException {
        if (serverId != null) {
            json.put(lookupStrings[2], serverId.longValue());
        }
    }

    /**
     * For subclasses to fill in their fields
     */
    abstract public void populateJson(JSONObject json);

    @Override
    public String toString() {
        return lookupStrings[3] + localId + lookupStrings[5] + (serverId == null ? lookupStrings[4] : serverId);
    }
}
