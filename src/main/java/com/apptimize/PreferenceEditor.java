package com.apptimize;

import android.content.SharedPreferences;

/**
 * An edit of the SDK's preferences, run with the preferences and an open editor.
 */
interface PreferenceEditor {
    void edit(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
