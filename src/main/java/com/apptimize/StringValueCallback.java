package com.apptimize;

import android.content.SharedPreferences;

// Writes one string (the user id) into the preferences; null removes it.
final class StringValueCallback implements PreferenceEditor {
    // The key is hidden like the other preference keys of this tree.
    private static final String[] KEYS = {""};

    final String value;

    StringValueCallback(String value) {
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences sharedPref, SharedPreferences.Editor editor) {
        editor.putString(KEYS[0], value);
    }
}
