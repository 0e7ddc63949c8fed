package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Marker files in the SDK's own directory under the app's files directory: read, or read and consumed.
 */
final class CacheFiles {
    private static final String TAG = CacheFiles.class.getSimpleName();

    private CacheFiles() {
    }

    static File getDirectory(Context context) {
        return new File(context.getFilesDir(), TAG);
    }

    /** The marker's file; the directory is made here, since a marker is written at the path this gives. */
    static File getFile(Context context, String name) {
        File dir = getDirectory(context);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /** Reads the marker with the given name; null when there is none. */
    static CacheMarker readMarker(Context context, EventSink eventSink, String name) {
        File file = getFile(context, name);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new CacheMarker(new Date(file.lastModified()), new String(PayloadUtils.readAll(in), "UTF-8"));
        } catch (IOException e) {
            Logger.warningThrowable(TAG, file.getName(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
    }

    /** Reads the marker with the given name and deletes it; null when there is none. */
    static CacheMarker takeMarker(Context context, EventSink eventSink, String name) {
        CacheMarker marker = readMarker(context, eventSink, name);
        if (marker != null) {
            getFile(context, name).delete();
        }
        return marker;
    }
}
