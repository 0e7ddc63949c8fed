package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the primary clip of the clipboard on a thread of its own (the reader prepares a looper there) and waits
 * for it.
 */
class ClipboardWorker {
    private static final String TAG = ClipboardWorker.class.getSimpleName();

    final Context context;
    final AtomicReference<ClipData> clipRef = new AtomicReference<ClipData>();

    ClipboardWorker(Context context) {
        this.context = context;
    }

    /** @return the primary clip, or null if there is none or it can't be read */
    ClipData read() {
        Thread thread = new Thread(new ClipboardReader(this), TAG);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return clipRef.get();
    }
}
