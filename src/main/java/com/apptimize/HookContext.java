package com.apptimize;

import android.content.Context;

/**
 * What a {@link MethodHooker} backend works with: the app's context and a log for its diagnostics.
 */
public class HookContext {
    private static final String TAG = HookContext.class.getSimpleName();

    /** The backend's log: lines go to the SDK's debug log. */
    public static class HookLog {
        public void log(String tag, String message, String detail) {
            Logger.debug(tag, message + detail);
        }

        public void log(String message) {
            Logger.debug(TAG, message);
        }
    }

    private final Context context;
    private final HookLog logger = new HookLog();
    boolean prepared;

    public HookContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public HookLog getLogger() {
        return logger;
    }
}
