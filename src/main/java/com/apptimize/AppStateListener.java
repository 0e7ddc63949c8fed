package com.apptimize;

import android.app.Activity;

/**
 * Told when the app first comes to the foreground, returns to it, or goes to the background.
 */
interface AppStateListener {
    void onStart(Activity activity);

    void onResume(Activity activity);

    void onBackground();
}
