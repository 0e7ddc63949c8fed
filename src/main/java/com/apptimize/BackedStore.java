package com.apptimize;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the JSON parts of a synced state in the app's preferences: each part is a
 * JsonCallback in a numbered slot, stored under the owner's name, the slot and the part's tag.
 */
class BackedStore {
    static final int PRIMARY = 0;
    private static final String TAG = BackedStore.class.getSimpleName();

    private final SyncedState owner;
    private final ConfigProvider configProvider;
    private final EventSink runtime;
    private final Map<Integer, JsonCallback<JSONObject>> callbacks = new LinkedHashMap<Integer, JsonCallback<JSONObject>>();

    BackedStore(SyncedState owner, ConfigProvider configProvider, EventSink runtime) {
        this.owner = owner;
        this.configProvider = configProvider;
        this.runtime = runtime;
    }

    synchronized void setCallback(int slot, JsonCallback<JSONObject> callback) {
        callbacks.put(slot, callback);
    }

    /** Hands every part its stored value (null when none or unreadable). */
    synchronized void load() {
        Context context = ServiceLocator.getInstance().getContext();
        for (Map.Entry<Integer, JsonCallback<JSONObject>> entry : callbacks.entrySet()) {
            JSONObject value = null;
            String stored = context == null ? null
                    : ServiceLocator.getInstance().getString(context, keyOf(entry.getKey(), entry.getValue()), null);
            if (stored != null) {
                try {
                    value = new JSONObject(stored);
                } catch (JSONException e) {
                    Logger.errorThrowable(TAG, entry.getValue().getTag(), e);
                }
            }
            try {
                entry.getValue().setConfig(value);
            } catch (JSONException e) {
                Logger.errorThrowable(TAG, entry.getValue().getTag(), e);
            }
        }
    }

    /** Stores every part's current value; a part without one is cleared unless it is required. */
    synchronized void save() {
        Context context = ServiceLocator.getInstance().getContext();
        if (context == null) {
            return;
        }
        for (Map.Entry<Integer, JsonCallback<JSONObject>> entry : callbacks.entrySet()) {
            JSONObject value;
            try {
                value = entry.getValue().getConfig();
            } catch (JSONException e) {
                Logger.errorThrowable(TAG, entry.getValue().getTag(), e);
                continue;
            }
            if (value != null || !entry.getValue().isRequired()) {
                ServiceLocator.getInstance().putString(context, keyOf(entry.getKey(), entry.getValue()),
                        value != null ? value.toString() : null);
            }
        }
    }

    private String keyOf(int slot, JsonCallback<JSONObject> callback) {
        return owner.getClass().getName() + slot + callback.getTag();
    }
}
