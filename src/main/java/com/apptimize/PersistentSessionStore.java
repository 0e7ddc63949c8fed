/*
 * Holds a single session: a key, a start time, a sequence counting changes, the last uploaded
 * sequence, and the entries. The constructor begins a random session, start() replaces it once
 * from preferences, each change bumps the sequence, and save writes the session with
 * uploadedSequence as JSON. Once shutdown() has run, changes and saves are ignored. Every public
 * method synchronizes on this object.
 */
package com.apptimize;

import android.content.Context;

import com.apptimize.SessionInfo.Session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link SessionStore} of the app: the current session's enrollments, event counts and values, kept in
 * the SDK's preferences (read by start(), written when the session is uploaded, changed or shut down).
 * It is also the {@link ConfigProvider} whose store the SDK starts (ApptimizeManager.startExecutors).
 */
class PersistentSessionStore implements SessionStore, ConfigProvider {
    private static final String TAG = PersistentSessionStore.class.getSimpleName();
    private static final String PREFERENCE_KEY = PersistentSessionStore.class.getName();

    private final RuntimeSettings settings;
    private final AppRuntime runtime;
    /**
     * Keyed by kind concatenated with name; insertion order sets the order getSession lists
     * entries in.
     */
    private final Map<String, DataEntry> entries = new LinkedHashMap<String, DataEntry>();
    private long key;
    private long startTime;
    private long sequence;
    private long uploadedSequence;
    private boolean started;
    private boolean shutdown;

    PersistentSessionStore(RuntimeSettings settings, AppRuntime runtime) {
        this.settings = settings;
        this.runtime = runtime;
        // A fresh session with a random 64-bit key until start() loads a stored one.
        begin(UUID.randomUUID().getMostSignificantBits(), System.currentTimeMillis());
    }

    @Override
    public SessionStore getConfig() {
        return this;
    }

    @Override
    public RuntimeSettings getSettings() {
        return settings;
    }

    @Override
    public synchronized void start() {
        // Only the first call does anything, even if it found nothing stored.
        if (started) {
            return;
        }
        started = true;
        Context context = ServiceLocator.getInstance().getContext();
        String stored = context == null ? null : ServiceLocator.getInstance().getString(context, PREFERENCE_KEY, null);
        // Without a context or stored data the constructor's random session stays.
        if (stored == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Session session = Session.fromJson(json.getJSONObject("session"), runtime);
            // begin clears the entries and resets both sequences, so the stored values must be set
            // after it; a JSON error midway keeps the fields set so far.
            begin(session.getKey(), session.getStartTime());
            sequence = session.getSequence();
            uploadedSequence = json.getLong("uploadedSequence");
            for (DataEntry entry : session.getEntries()) {
                // Same key scheme as put, so later changes overwrite these loaded entries.
                entries.put(entry.kind + entry.name, entry);
            }
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, PREFERENCE_KEY, e);
        }
    }

    @Override
    public synchronized void clear() {
        // Drops the current session for a new random one and writes it at once.
        begin(UUID.randomUUID().getMostSignificantBits(), System.currentTimeMillis());
        save();
    }

    @Override
    public synchronized Session getSession() {
        // The entry list is a copy, so the session does not change with later puts.
        return new Session(key, startTime, sequence, new ArrayList<DataEntry>(entries.values()));
    }

    @Override
    public synchronized void recordEnrollment(long testId) {
        // Enrollment is stored with value 1; enrolling again overwrites it but still bumps the
        // sequence.
        put(DataEntry.Kind.ENROLLMENT, String.valueOf(testId), 1);
    }

    @Override
    public synchronized void incrementEvent(String name, double value) {
        DataEntry entry = entries.get(DataEntry.Kind.EVENT + name);
        // Event values add up: incrementEvent("tap", 2) then ("tap", 3) stores 5 and raises the
        // sequence by 2.
        put(DataEntry.Kind.EVENT, name, entry == null ? value : entry.value + value);
    }

    @Override
    public synchronized void setValue(String name, double value) {
        put(DataEntry.Kind.VALUE, name, value);
    }

    @Override
    public synchronized SessionInfo getSessionInfo() {
        return SessionInfo.create(getSession());
    }

    @Override
    public synchronized long getUploadedSequence() {
        return uploadedSequence;
    }

    @Override
    public synchronized void markUploaded(SessionInfo uploaded) {
        // Only moves forward and only for the current session: with uploadedSequence 4, an upload
        // with sequence 3 or from another session key is ignored.
        if (uploaded.getSessionId() == key && uploaded.getSequence() > uploadedSequence) {
            uploadedSequence = uploaded.getSequence();
            save();
        }
    }

    @Override
    public synchronized void updateSession(long sessionId, long sessionStartTime) {
        // The same session id changes nothing; a new id discards all current entries.
        if (sessionId != key) {
            begin(sessionId, sessionStartTime);
            save();
        }
    }

    @Override
    public synchronized void shutdown() {
        // save must run before the flag is set, because it does nothing once shutdown is true.
        save();
        shutdown = true;
    }

    private void begin(long sessionKey, long sessionStartTime) {
        key = sessionKey;
        startTime = sessionStartTime;
        sequence = 0;
        uploadedSequence = 0;
        entries.clear();
    }

    private void put(DataEntry.Kind kind, String name, double value) {
        // After shutdown a change is dropped and the sequence stays as it was.
        if (shutdown) {
            return;
        }
        entries.put(kind + name, new DataEntry(kind, name, value));
        // Every put counts, even one storing an unchanged value.
        sequence++;
    }

    /** Writes the session; its entries are stored from then on. */
    private void save() {
        if (shutdown) {
            return;
        }
        Context context = ServiceLocator.getInstance().getContext();
        // Without a context nothing is written and the entries are not marked as stored.
        if (context == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("session", getSession().toJson());
            json.put("uploadedSequence", uploadedSequence);
            ServiceLocator.getInstance().putString(context, PREFERENCE_KEY, json.toString());
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, PREFERENCE_KEY, e);
            // A failed write also leaves the entries unmarked.
            return;
        }
        for (Map.Entry<String, DataEntry> entry : entries.entrySet()) {
            DataEntry dataEntry = entry.getValue();
            if (!(dataEntry instanceof LoadedDataEntry)) {
                // Replaces each entry with a LoadedDataEntry copy of the same kind, name and
                // value; Map.Entry.setValue does not change the map's structure, so the iteration
                // stays valid.
                entry.setValue(new LoadedDataEntry(dataEntry.kind, dataEntry.name, dataEntry.value));
            }
        }
    }
}
