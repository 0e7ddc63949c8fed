package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * The app side of a live session: the activities and fragments it tracks (one {@link ObjectRecord} each), the
 * node updates it runs on the main thread, and the session's connection, to which the push channel's events go.
 * It does what the session's editor asks: it streams the resumed activity's screen and applies the editor's states.
 */
class ConnectionManager implements CollabListener {
    private static final String TAG = ConnectionManager.class.getSimpleName();
    static int loopGuard;

    final ServerMessageHandler client;
    final ServerMessageHandler statusHandler;
    final ExecutorService dispatcher;
    final KeyedCache<Object> objectTracker = new KeyedCache<Object>(true);
    final TaskQueue taskQueue;
    final AccessToken nodeUpdater;
    final ViewWrapperRegistry nodeContext;
    final StyleStore styleStore = new StyleStore();
    final ScreenshotStreamer streamer;

    ConnectionManager(ServerMessageHandler client, ExecutorService dispatcher, ViewWrapperRegistry nodeContext) {
        this.client = client;
        this.statusHandler = client;
        this.dispatcher = dispatcher;
        this.nodeContext = nodeContext;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        this.taskQueue = new TaskQueue(new Executor() {
            @Override
            public void execute(Runnable task) {
                mainHandler.post(task);
            }
        });
        this.nodeUpdater = new AccessToken(this);
        this.streamer = new ScreenshotStreamer(client, 0);
    }

    /** Follows the app's activities. */
    void attach(ActivityCallbackSource activities) {
        activities.registerCallbacks(new LifecycleForwarder(this, null));
    }

    Collection<ObjectRecord> records() {
        return objectTracker.collectValues();
    }

    /** Refreshes every tracked record with the node context now. */
    void flush() {
        for (ObjectRecord record : records()) {
            record.refresh(nodeContext);
        }
    }

    /** A new session, or a clear: refreshes the records and sends the screen. */
    @Override
    public void refresh() {
        sendScreen();
    }

    /** The link dropped: the screen is sent again, queued until the session is back. */
    @Override
    public void sendSessionPayload() {
        sendScreen();
    }

    @Override
    public void show(JSONObject message) {
        sendScreen();
    }

    @Override
    public void record(JSONObject message) {
        sendScreen();
    }

    @Override
    public void start(JSONObject message) {
        streamer.options.active = true;
    }

    @Override
    public void stop(JSONObject message) {
        streamer.options.active = false;
    }

    /** The message's state goes onto the resumed activity's record, and the nodes are updated with it. */
    @Override
    public void update(JSONObject message) {
        final ViewState state;
        try {
            state = ViewState.fromJson(message, nodeContext.getConfig());
        } catch (JSONException | ConversionException e) {
            Logger.warningGatedThrowable(TAG, String.valueOf(message), e);
            return;
        }
        nodeContext.getSession().runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                onActivityResumed(activity);
                objectTracker.getValue(activity).state = state;
                nodeUpdater.markDirty();
            }
        });
    }

    /** Drops every record's state: the views get their original values back. */
    @Override
    public void clear(JSONObject message) {
        nodeContext.getSession().runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                for (ObjectRecord record : records()) {
                    record.state = ViewState.empty();
                    record.propagateBindings(true, new HashSet<TreeNode>());
                }
                nodeUpdater.markDirty();
            }
        });
    }

    /** Sends the resumed activity's view hierarchy, then the changed part of its window's shot. */
    private void sendScreen() {
        nodeContext.getSession().runWithActivity(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                onActivityResumed(activity);
                flush();
                View decorView = activity.getWindow().getDecorView();
                if (decorView.getWidth() == 0 || decorView.getHeight() == 0) {
                    return;
                }
                Bitmap shot = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                decorView.draw(new Canvas(shot));
                JSONArray hierarchy = new JSONArray().put(objectTracker.getValue(activity).toJson());
                new ViewHierarchyShotTask(streamer, hierarchy, activity, shot).run();
            }
        });
    }

    void disconnect() {
        client.transport.disconnect();
    }

    void onActivityResumed(Activity activity) {
        if (objectTracker.getValue(activity) == null) {
            Component root = new Component(activity.getClass(), null, null);
            ObjectRecord record = new ObjectRecord();
            record.attach(root, nodeContext);
            objectTracker.putValue(activity, record);
            View rootView = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
            if (rootView != null) {
                record.rootView = new WeakReference<View>(rootView);
                objectTracker.putEvents(rootView, new RootComponentList(this, root));
            }
        }
        nodeUpdater.markDirty();
    }

    void onActivityStopped(Activity activity) {
        taskQueue.post(new DeferredFlushTask(this));
    }

    void onActivityDestroyed(Activity activity) {
        objectTracker.remove(activity);
        View rootView = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
        if (rootView != null) {
            objectTracker.remove(rootView);
        }
    }
}
