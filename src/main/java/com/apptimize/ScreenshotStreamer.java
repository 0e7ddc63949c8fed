package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Streams the screens of the app to the editor of a live session: for each capture it sends the view hierarchy
 * ({@link ViewHierarchyShotTask}), then the part of the screenshot that changed since the last one
 * ({@link ShotRetryTask}), retried after a delay when it can't be built yet.
 */
class ScreenshotStreamer {
    static final String tag = ScreenshotStreamer.class.getSimpleName();
    static final String IMAGE_KEY = "image";
    static final String LEFT_KEY = "left";
    static final String TOP_KEY = "top";
    static final String ATTEMPT_KEY = "attempt";
    static final String HIERARCHY_KEY = "hierarchy";
    static final String STREAM_KEY = "streamId";

    /** Runs the retry of the last shot after a delay. */
    class Scheduler {
        void schedule(long delayMillis) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryLast();
                }
            }, delayMillis);
        }
    }

    private final ServerMessageHandler client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor worker = Executors.newSingleThreadExecutor();
    private final PixelDiffer differ = new PixelDiffer();
    final Integer streamId;
    final ScreenshotConfig options = new ScreenshotConfig(this);
    final Scheduler scheduler = new Scheduler();
    int sentCount;
    private Bitmap lastBitmap;
    private JSONArray lastHierarchy;

    ScreenshotStreamer(ServerMessageHandler client, Integer streamId) {
        this.client = client;
        this.streamId = streamId;
    }

    void send(JSONObject message) {
        client.enqueueMessage(message);
    }

    /** Sends the shot from the worker thread (compressing is slow). */
    synchronized void postHierarchyShot(Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean retrying) {
        if (!retrying) {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            options.bounds = frame;
        }
        lastBitmap = bitmap;
        lastHierarchy = hierarchy;
        worker.execute(new ShotRetryTask(this, bitmap, hierarchy));
    }

    private synchronized void retryLast() {
        if (lastBitmap != null && options.active) {
            worker.execute(new ShotRetryTask(this, lastBitmap, lastHierarchy));
        }
    }

    /**
     * @return the message with the part of the shot that changed since the last one (scaled by the options), or
     * null when nothing changed
     */
    JSONObject buildShotMessage(Bitmap bitmap, ScreenshotConfig options, int attempt, JSONArray hierarchy)
            throws ShotException {
        if (bitmap.isRecycled()) {
            throw new ShotException(tag);
        }
        Rect changed;
        synchronized (differ) {
            changed = differ.diffBounds(bitmap);
        }
        if (changed == null || changed.isEmpty()) {
            return null;
        }
        Bitmap part = Bitmap.createBitmap(bitmap, changed.left, changed.top, changed.width(), changed.height());
        if (options.scale != 1) {
            part = Bitmap.createScaledBitmap(part, Math.max(1, (int) (part.getWidth() * options.scale)),
                    Math.max(1, (int) (part.getHeight() * options.scale)), true);
        }
        ByteArrayOutputStream out = options.outputStream != null ? options.outputStream : new ByteArrayOutputStream();
        out.reset();
        if (!part.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            throw new ShotException(tag);
        }
        try {
            JSONObject message = new JSONObject();
            message.put(STREAM_KEY, streamId);
            message.put(ATTEMPT_KEY, attempt);
            message.put(LEFT_KEY, changed.left);
            message.put(TOP_KEY, changed.top);
            message.put(HIERARCHY_KEY, hierarchy);
            message.put(IMAGE_KEY, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            return message;
        } catch (JSONException e) {
            throw new ShotException(e);
        }
    }
}
