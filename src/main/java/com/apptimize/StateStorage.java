package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction on the local event store: the recorded events waiting for upload, and the
 * last recorded event, from which the dispatcher restores its state.
 * Call {@link #setSuccessful()} to commit, and always {@link #end()}.
 */
class StateStorage {
    static final String EVENTS_TABLE = "events";
    static final String STATE_TABLE = "state";
    static final String SEQUENCE_COLUMN = "seq";
    static final String JSON_COLUMN = "json";

    private final SQLiteDatabase db;

    StateStorage(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    /** @return the last recorded event, or null when nothing was recorded yet */
    JSONObject readState() throws JSONException {
        Cursor cursor = db.query(STATE_TABLE, new String[] {JSON_COLUMN}, null, null, null, null, null);
        try {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    int readPendingCount() {
        return (int) DatabaseUtils.queryNumEntries(db, EVENTS_TABLE);
    }

    int count() {
        return readPendingCount();
    }

    /** Stores a recorded event until it is uploaded, and keeps it as the last state. */
    void insert(JSONObject event) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(SEQUENCE_COLUMN, BasePayload.getSequenceNumber(event));
        values.put(JSON_COLUMN, event.toString());
        db.insertWithOnConflict(EVENTS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.delete(STATE_TABLE, null, null);
        db.insert(STATE_TABLE, null, values);
    }

    /** @return up to limit stored events, oldest first */
    List<JSONObject> readBatch(int limit) throws JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor cursor = db.query(EVENTS_TABLE, new String[] {JSON_COLUMN}, null, null, null, null,
                SEQUENCE_COLUMN, String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                events.add(new JSONObject(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /** Removes uploaded events from the store. */
    void removeAll(List<JSONObject> events) {
        for (JSONObject event : events) {
            db.delete(EVENTS_TABLE, SEQUENCE_COLUMN + " = ?",
                    new String[] {String.valueOf(event.optLong(BasePayload.SEQUENCE_KEY, -1))});
        }
    }

    void setSuccessful() {
        db.setTransactionSuccessful();
    }

    void end() {
        db.endTransaction();
    }

    /**
     * The SQLite file holding the event store.
     */
    static class Database extends SQLiteOpenHelper {
        static final String NAME = "com.apptimize.events.db";

        Database(Context context) {
            super(context, NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + EVENTS_TABLE + " (" + SEQUENCE_COLUMN + " INTEGER PRIMARY KEY, "
                    + JSON_COLUMN + " TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + STATE_TABLE + " (" + SEQUENCE_COLUMN + " INTEGER PRIMARY KEY, "
                    + JSON_COLUMN + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        StateStorage openStateStorage() {
            return new StateStorage(getWritableDatabase());
        }
    }
}
