package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * The app side of a live session: the activities and fragments it tracks (one {@link ObjectRecord} each), the
 * node updates it runs on the main thread, and the session's connection, to which the push channel's events go.
 */
class ConnectionManager {
    static int loopGuard;

    final ServerMessageHandler client;
    final ServerMessageHandler statusHandler;
    final ExecutorService dispatcher;
    final KeyedCache<Object> objectTracker = new KeyedCache<Object>(true);
    final TaskQueue taskQueue;
    final AccessToken nodeUpdater;
    final ViewWrapperRegistry nodeContext;
    final StyleStore styleStore = new StyleStore();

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
