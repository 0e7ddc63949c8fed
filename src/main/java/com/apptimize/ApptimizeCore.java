/*
 * Central coordinator that starts with in-memory storage, a local transport and a local messenger
 * bridge. On init it swaps in file storage and a remote service client, and swaps in a
 * broadcasting messenger bridge only when running in the service's own process. Event tracking,
 * message dispatch, timing reports and listener setup are forwarded to whichever transport or
 * bridge is current. Storage work is serialised through runLocked, and failures go to the
 * TaskExecutor given at construction rather than being thrown.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeCore {

    public static boolean debug = false;

    /**
     * Receives error codes from runLocked and ensureServiceRunning instead of exceptions, and is
     * also handed to the broadcaster and remote client built in init.
     */
    private TaskExecutor errorHandler;
    private Storage storage;
    /**
     * Set by init and never cleared; it gates getMessenger, recordTiming and the real process
     * check in isServiceRunning.
     */
    private boolean started = false;
    /**
     * Guards start() so that transport.stop() runs at most once per instance.
     */
    private boolean stopped = false;
    private ServiceClient transport;

    private MessengerBridge messengerHolder;
    private Context context;
    /**
     * Named handlers; addHandler with an existing name replaces the old entry, and getHandler
     * returns null for names never added.
     */
    private Map<String, ReplicatedState> handlers;

    public void addHandler(String name, ReplicatedState handler) {
        handlers.put(name, handler);
    }

    public ApptimizeCore(TaskExecutor errorHandler) {
        this.errorHandler = errorHandler;
        // These defaults let the core accept calls before init, which later replaces storage and
        // transport.
        storage = new MemoryStorage();
        handlers = new HashMap<String, ReplicatedState>();
        transport = new LocalTransport(this);
        messengerHolder = new LocalMessengerBridge();
    }

    ReplicatedState getHandler(String name) {
        return handlers.get(name);
    }

    public void suspend() {
        transport.requestUserId();
    }

    public void resume() {
        transport.requestAppData();
    }

    public int getStatus() {
        return transport.getPid();
    }

    /**
     * Requires the Application context; any other Context throws IllegalArgumentException before
     * any field changes. Storage then moves to files under the app's files directory.
     */
    public void init(final Context context) {
        if (!(context instanceof Application))
            throw new IllegalArgumentException(strings[2]);

        this.context = context;

        storage = new FileStorage(new File(context.getFilesDir(), strings[3]));

        // Must be set before isServiceRunning below, which returns true without checking while
        // started is false.
        started = true;

        MessengerBridge holder = null;

        // Only in the service's own process is the bridge replaced; elsewhere the
        // LocalMessengerBridge from the constructor stays.
        if (isServiceRunning()) {
            holder = new MessengerBroadcaster(this, context, errorHandler);
        }

        if (holder != null) messengerHolder = holder;
        // The transport is rebuilt and connected on every init, in whichever process it runs.
        transport = new RemoteServiceClient(this, context, errorHandler);
        transport.connect();
    }

    /**
     * Static, so one process-name comparison is cached and shared by all instances in the class
     * loader.
     */
    private static boolean serviceRunning = false;
    private static boolean serviceChecked = false;

    public Messenger getMessenger() {
        if (!started)
            return null;

        return messengerHolder.getMessenger();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isServiceRunning() {
        // Before init there is no context to inspect, so it answers true and caches nothing.
        if (!started)
            return true;

        if (!serviceChecked) {
            String serviceName = ApptimizeService.class.getName(),
                    serviceProcessName = ExternalStorageDirs.getServiceProcessName(context, serviceName),
                    processName = ExternalStorageDirs.getCurrentProcessName(context);

            // True only when the process name declared for ApptimizeService equals the current
            // process name; a service declared in a separate process never matches the app's main
            // process.
            serviceRunning = serviceProcessName.equals(processName);
            serviceChecked = true;
        }

        return serviceRunning;
    }

    /**
     * Throws if thread checks are enabled and the caller is on the main thread: the core's reflective
     * operations (storage, downloads) run on its worker threads.
     */
    public void checkThread() {
        if (!DebugConfig.threadChecks) {
            return;
        }
        if (ExternalStorageDirs.isOnMainThread()) {
            // The thread name is logged before throwing, so it is recorded even if a caller
            // catches the exception.
            Logger.error(TAG, Thread.currentThread().getName());
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    public void ensureServiceRunning() {
        if (!isServiceRunning()) {
            // Reports through the log and the error handler but does not throw, so the caller
            // carries on.
            Logger.errorThrowable(TAG, strings[1], new Exception());
            errorHandler.onError(ErrorCode.SERVICE_NOT_RUNNING, new Exception());
        }
    }

    public void runLocked(LockedTask task) {
        try {
            // If lock() throws, the task never runs and unlock is not attempted. Any IOException
            // in this block is reported as STORAGE_LOCK_FAILED instead of propagating.
            storage.lock();

            try {
                task.run();
            } finally {
                // Unlocking in finally releases the lock even when the task throws.
                storage.unlock();
            }
        } catch (IOException ex) {
            Logger.errorThrowable(TAG, strings[0], ex);
            errorHandler.onError(ErrorCode.STORAGE_LOCK_FAILED, ex);
        }
    }

    public void trackEvent(String name, String metricType, long value, Object[] args) {
        transport.trackEvent(name, metricType, value, args);
    }

    public void sendEvent(String name, String metricType, long value, Object[] args) {
        transport.dispatchEvent(name, metricType, value, args);
    }

    void dispatchLocal(Message message) {
        messengerHolder.dispatch(message);
    }

    public void dispatch(Message message) {
        messengerHolder.sendMessage(message);
    }

    public void recordTiming(String name, long value) {
        // Timings reported before init are dropped.
        if (started)
            messengerHolder.report(name, value);
    }

    public void process(ServiceListener listener) {
        transport.setListener(listener);
    }

    public void start() {
        // Only the first call stops the transport; later calls see stopped set and do nothing.
        if (!stopped) {
            stopped = true;
            transport.stop();
        }
    }

    private static final String TAG;
    private static final String[] strings;
    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", ""};
        String[] t = new String[encoded.length];

        for (int n = 0; n < encoded.length; n++) {
            char[] c = encoded[n].toCharArray();
            int k = 0;
            while (k < c.length) {
                int j;
                // Each character is XORed with a key picked by its index modulo 5; for example,
                // index 7 gives 7 % 5 = 2, which selects 40.
                switch (k % 5) {
                    case 0:
                        j = 126;
                        break;

                    case 1:
                        j = 90;
                        break;

                    case 2:
                        j = 40;
                        break;

                    case 3:
                        j = 111;
                        break;

                    default:
                        j = 126;
                        break;
                }
                c[k] = (char) (c[k] ^ j);
                k++;
            }
            // Interning makes each result share one String instance with any equal literal.
            t[n] = new String(c).intern();
        }

        strings = t;
        TAG = ApptimizeCore.class.getSimpleName();
    }
}
