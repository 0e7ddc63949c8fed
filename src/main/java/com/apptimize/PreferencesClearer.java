/*
 * Clears every preference through the editor it receives, ignoring the SharedPreferences argument.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferenceEditor {
    final ServiceLocator owner;

    PreferencesClearer(ServiceLocator locator) {
        owner = locator;
    }

    @Override
    public void edit(
            SharedPreferences sharedPreferences,
            SharedPreferences.Editor editor
    ) {
        // This only marks the clear; it takes effect when the caller commits or applies the
        // editor.
        editor.clear();
    }
}
