package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences file.
 */
class ServiceLocator {
    static final String PREFERENCES_NAME = "com.apptimize.preferences";
    private static final ServiceLocator instance = new ServiceLocator();

    private Context context;

    static ServiceLocator getInstance() {
        return instance;
    }

    synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The context given to init(Context); null before. */
    synchronized Context getContext() {
        return context;
    }

    private SharedPreferences preferences(Context context) {
        Context appContext;
        synchronized (this) {
            appContext = this.context != null ? this.context : context.getApplicationContext();
        }
        return appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // A value stored under the key with another type reads as the default.
    boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return preferences(context).getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    String getString(Context context, String key, String defaultValue) {
        try {
            return preferences(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /** Lets the editor change the preferences, then saves them. */
    void submit(Context context, PreferenceEditor editor) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor changes = preferences.edit();
        editor.edit(preferences, changes);
        changes.apply();
    }
}
