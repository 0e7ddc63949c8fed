package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the primary clip of the clipboard on a thread of its own (the reader prepares a looper there) and waits
 * for it.
 */
class ClipboardWorker {
    final Context context;
    final AtomicReference<ClipData> clipRef = new AtomicReference<ClipData>();

    ClipboardWorker(Context context) {
        this.context = context;
    }
}
