package com.apptimize;

import android.content.Context;

/**
 * The shared static helpers (see {@link SessionIds}), plus the app's context once configured.
 */
class CommonUtils extends SessionIds {
    static volatile Context context;

    static void configure(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
