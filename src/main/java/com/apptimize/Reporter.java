package com.apptimize;

import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards the SDK's log lines to the live preview connection: lines logged before the
 * connection is started are kept (the last MAX_PENDING) and sent once it starts.
 */
final class Reporter {
    private static final int MAX_PENDING = 100;
    private static final RingBuffer<JSONObject> pending = new RingBuffer<JSONObject>(MAX_PENDING);
    private static WebSocketClient transport;
    private static boolean started;
    private static boolean sending;

    private Reporter() {
    }

    /** Records one log line. */
    static void report(String level, String tag, String message, Throwable error) {
        JSONObject line = new JSONObject();
        try {
            line.put("level", level);
            line.put("tag", tag);
            line.put("message", message);
            if (error != null) {
                line.put("error", Log.getStackTraceString(error));
            }
        } catch (JSONException e) {
            return;
        }
        WebSocketClient target;
        synchronized (Reporter.class) {
            if (!started || transport == null || sending) {
                pending.add(line);
                return;
            }
            target = transport;
        }
        send(target, line);
    }

    /** Uses the given connection for the log lines. */
    static synchronized void report(WebSocketClient connection) {
        transport = connection;
    }

    /** The connection is started: sends the kept lines and forwards the next ones. */
    static void start() {
        List<JSONObject> lines;
        WebSocketClient target;
        synchronized (Reporter.class) {
            started = true;
            target = transport;
            if (target == null) {
                return;
            }
            lines = pending.drain();
        }
        for (JSONObject line : lines) {
            send(target, line);
        }
    }

    /** The connection is gone: drops it and the kept lines. */
    static synchronized void clear() {
        transport = null;
        started = false;
        pending.drain();
    }

    private static void send(WebSocketClient target, JSONObject line) {
        synchronized (Reporter.class) {
            sending = true;
        }
        try {
            target.send(line);
        } finally {
            synchronized (Reporter.class) {
                sending = false;
            }
        }
    }
}
