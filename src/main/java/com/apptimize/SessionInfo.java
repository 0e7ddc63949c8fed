/*
 * Pairs an app session with the device it ran on, converts the pair to and from JSON, and tells
 * the device whether the session's entries are already loaded. Session is an immutable value that
 * holds a key, a start time, a change counter and a copied list of entries. createWith wraps a new
 * Session with an existing SessionInfo's device, but only when both sessions have the same key.
 * sendIfReady scans the entries for any that are not LoadedDataEntry instances and calls
 * onDataReady or onDataPending on the device accordingly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs a session with the device information it belongs to.
 */
public class SessionInfo {
    /**
     * Both fields are non-null, enforced by the constructor.
     */
    public final Session session;
    public final Device device;

    /**
     * Filled once by the static block below. Slots 0 and 1 are the keys toJson writes, slot 2 is
     * an exception message, and slots 3 and 4 are the keys fromJson reads.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        // Each round produces one interned string for the slot at index, and the step switch
        // advances the slot. STRINGS is assigned only after slot 4 is written.
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int pass;
            if (length == 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 79;
                                break;
                            case 1:
                                key = 118;
                                break;
                            case 2:
                                key = 78;
                                break;
                            case 3:
                                key = 101;
                                break;
                            default:
                                key = 43;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    pass = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                pass = 0;
            }
        }
    }

    public SessionInfo(Session session, Device device) {
        // Null for either argument throws NullPointerException before any field is set.
        if (session == null || device == null) {
            throw new NullPointerException();
        }
        this.session = session;
        this.device = device;
    }

    /**
     * Static factory method to create a new SessionInfo object using the current Device.
     */
    public static SessionInfo create(Session session) {
        return new SessionInfo(session, Device.current());
    }

    /**
     * Static factory method to create a new SessionInfo object using the Device of an
     * existing SessionInfo.
     */
    public static SessionInfo createWith(Session newSession, SessionInfo existingDeviceInfo) {
        // The keys are compared as primitive longs, so equal values pass and a different key
        // throws. Only the device is carried over, and the new session replaces the old one
        // completely.
        if (newSession.getKey() != existingDeviceInfo.session.getKey()) {
            throw new IllegalStateException(STRINGS[2]);
        }

        return new SessionInfo(newSession, existingDeviceInfo.device);
    }

    public static SessionInfo fromJson(JSONObject json, AppRuntime runtime) throws JSONException {
        // Device and session are read under the keys in slots 4 and 3. A missing object makes
        // getJSONObject throw JSONException.
        Device device = Device.fromJson(json.getJSONObject(STRINGS[4]));
        Session session = Session.fromJson(json.getJSONObject(STRINGS[3]), runtime);

        return new SessionInfo(session, device);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject sessionInfoJson = new JSONObject();
        // Writes the session and the device under the keys in slots 0 and 1, each serializing
        // itself.
        sessionInfoJson.put(STRINGS[0], session.toJson());
        sessionInfoJson.put(STRINGS[1], device.toJson());
        return sessionInfoJson;
    }

    // Notifies the device whether every entry of the session is already loaded.
    void sendIfReady() {
        boolean sdkDataReady = true;

        // An empty entry list leaves the flag true, so a session with no entries counts as ready.
        // The first entry that is not a LoadedDataEntry ends the scan.
        for (DataEntry entry : session.getEntries()) {
            if (!(entry instanceof LoadedDataEntry)) {
                sdkDataReady = false;
                break;
            }
        }

        if (sdkDataReady) {
            device.onDataReady();
        } else {
            device.onDataPending();
        }
    }

    long getSessionId() {
        return session.getKey();
    }

    long getStartTime() {
        return session.getStartTime();
    }

    /** The session's change counter when this info was taken. */
    long getSequence() {
        return session.getSequence();
    }

    /**
     * The data of one app session: its key, when it started, a counter of its changes and its entries
     * (enrollments, event counts and values). Immutable; the {@link SessionStore} makes a new one on change.
     */
    static class Session {
        /**
         * Identity of the session, compared by createWith and returned by getSessionId.
         */
        private final long key;
        private final long startTime;
        /**
         * Change counter, exposed through getSequence.
         */
        private final long sequence;
        private final List<DataEntry> entries;

        Session(long key, long startTime, long sequence, List<DataEntry> entries) {
            this.key = key;
            this.startTime = startTime;
            this.sequence = sequence;
            // The list is copied and then wrapped, so later changes to the caller's list do not
            // reach this session, and getEntries cannot be used to modify it.
            this.entries = Collections.unmodifiableList(new ArrayList<DataEntry>(entries));
        }

        long getKey() {
            return key;
        }

        long getStartTime() {
            return startTime;
        }

        long getSequence() {
            return sequence;
        }

        List<DataEntry> getEntries() {
            return entries;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // These literal keys must match the ones fromJson reads below.
            json.put("key", key);
            json.put("startTime", startTime);
            json.put("sequence", sequence);
            JSONArray entriesJson = new JSONArray();
            for (DataEntry entry : entries) {
                entriesJson.put(entry.toJson());
            }
            json.put("entries", entriesJson);
            return json;
        }

        /** Entries read back are {@link LoadedDataEntry}s: they are stored already. */
        static Session fromJson(JSONObject json, AppRuntime runtime) throws JSONException {
            List<DataEntry> entries = new ArrayList<DataEntry>();
            // A missing or non-array entries field gives a session with no entries. A missing key,
            // startTime or sequence makes getLong throw JSONException.
            JSONArray entriesJson = json.optJSONArray("entries");
            if (entriesJson != null) {
                for (int i = 0; i < entriesJson.length(); i++) {
                    // Each entry is rebuilt through LoadedDataEntry.fromJson.
                    entries.add(LoadedDataEntry.fromJson(entriesJson.getJSONObject(i)));
                }
            }
            return new Session(json.getLong("key"), json.getLong("startTime"), json.getLong("sequence"), entries);
        }
    }
}
