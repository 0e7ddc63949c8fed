/*
 * Coalesces change notifications into delayed sync requests to the attached ExperimentManager, and
 * separately serializes results to JSON and posts them to a list of URLs. markDirty, requestUpload
 * and shutdown share the dirty and shutdown flags under the tracker's lock, while the manager
 * itself is called outside it. Until attach runs, requests find no manager and do nothing.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides when the results are uploaded (a while after the last change, at once on request, when the app goes to
 * the background) and posts them to the config's upload targets.
 */
class ConfigTracker {
    private static final String TAG = ConfigTracker.class.getSimpleName();

    private final long uploadDelayMs;
    private ExperimentManager manager;
    private boolean dirty = false;
    private boolean shutdown = false;
    private TimeWindow window;

    ConfigTracker(long uploadDelayMs) {
        this.uploadDelayMs = uploadDelayMs;
    }

    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Something changed: an upload follows after the delay (one for all changes meanwhile). */
    synchronized void markDirty() {
        // While a timer is pending, further changes add nothing and ride on that one upload.
        if (dirty || shutdown) return;
        dirty = true;
        long now = System.currentTimeMillis();
        // For example, with a 30000 ms delay marked at time 1000, the window spans 1000 to 31000,
        // and its count is one more than the previous window's, starting at 1.
        window = new TimeWindow(this, now, now + uploadDelayMs, window == null ? 1 : window.count + 1);
        ThreadPools.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                requestUpload();
            }
        }, uploadDelayMs, TimeUnit.MILLISECONDS);
    }

    void requestUpload() {
        ExperimentManager target;
        synchronized (this) {
            // Clearing dirty lets the next change schedule a new timer; the manager is read under
            // the lock but called after it is released.
            dirty = false;
            target = shutdown ? null : manager;
        }
        if (target != null) target.scheduleSync();
    }

    void onBackground() {
        requestUpload();
    }

    /**
     * Does not cancel a pending timer; when it fires, requestUpload finds the flag set and skips
     * the manager.
     */
    synchronized void shutdown() {
        shutdown = true;
    }

    /** Posts the results to the first target that accepts them; null when none did. */
    HttpURLConnection upload(List targets, ConfigState state, SessionInfo sessionInfo, Map<String, Object> attributes,
                             Map<String, Object> allAttributes, long sequence, List events, ExperimentSnapshot snapshot) {
        byte[] body;
        try {
            // The body is built once and reused for every target tried.
            body = buildBody(state, sessionInfo, attributes, sequence, events, snapshot).toString().getBytes();
        } catch (JSONException e) {
            ApptimizeLogger.errorGatedThrowable(TAG, TAG, e);
            return null;
        }
        // Targets are tried in order, each by its string form as a URL; a failing target is logged
        // and the next is tried, and an empty list gives null.
        for (Object target : targets) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(String.valueOf(target)).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                // Any 2xx status, such as 204 (204 / 100 == 2), ends the loop with this
                // connection; any other status falls through to the next target.
                if (connection.getResponseCode() / 100 == 2) {
                    return connection;
                }
            } catch (IOException e) {
                ApptimizeLogger.warningGatedThrowable(TAG, String.valueOf(target), e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return null;
    }

    private static JSONObject buildBody(ConfigState state, SessionInfo sessionInfo, Map<String, Object> attributes, long sequence, List events,
                                        ExperimentSnapshot snapshot) throws JSONException {
        JSONObject body = new JSONObject();
        // The state must carry a test set, since its state id is read without a check.
        body.put("stateId", state.getTestSet().getStateId());
        body.put("sequence", sequence);
        if (sessionInfo != null) {
            body.put("session", sessionInfo.toJson());
        }
        body.put("attributes", new JSONObject(attributes));
        JSONArray enrolled = new JSONArray();
        // Without a snapshot, the enrolled array is sent empty.
        if (snapshot != null) {
            for (Long id : snapshot.getExperimentIds()) enrolled.put(id.longValue());
        }
        body.put("enrolled", enrolled);
        JSONArray eventsJson = new JSONArray();
        for (Object item : events) {
            // Every event must be a TrackedEvent; its test, cycle and variant fields are added
            // only when it has an enrollment.
            TrackedEvent event = (TrackedEvent) item;
            JSONObject eventJson = new JSONObject();
            eventJson.put("name", event.name);
            eventJson.put("type", event.type.name());
            eventJson.put("time", event.timestamp);
            eventJson.put("values", new JSONObject(event.values));
            if (event.enrollment != null) {
                eventJson.put("testId", event.enrollment.testId);
                eventJson.put("cycle", event.enrollment.cycle);
                eventJson.put("variantId", event.enrollment.variantId);
            }
            eventsJson.put(eventJson);
        }
        body.put("events", eventsJson);
        return body;
    }
}
