/*
 * Client end of a Messenger link to a bound service, used to send events, tracking data and
 * requests from this process. connect binds the service once, and sendRegistration sends the
 * process id with a reply messenger, then releases bindLatch. sendWithRetry waits on that latch
 * before each send, and on a dead-object failure it resets the connection so the next try binds
 * and registers again. Replies come back through ReplyHandler on the ProcessHandler looper, where
 * scheduleCheck and handleResponse compare the service's counts and values with local ones.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class RemoteServiceClient extends ServiceClient {
    /**
     * Read once in the constructor and put into every registration, event and tracking bundle.
     */
    private final int pid;
    ServiceListener listener = null;
    private final ApptimizeCore core;
    private ServiceConnection serviceConnection;
    private ProcessHandler worker;
    /**
     * The sends in sendRegistration and sendWithRetry go through it, and resetConnection clears
     * it.
     */
    Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    final Context context;
    final TaskExecutor dispatcher;
    /**
     * Guarded by this object's lock, so only one bindService call is made until resetConnection
     * clears it.
     */
    private boolean connecting = false;
    /**
     * Makes stop queue its message only on the first call.
     */
    boolean stopped = false;

    // Released once the registration message has been sent to the service, or its tries have failed
    private CountDownLatch bindLatch = new CountDownLatch(1);

    /**
     * A fresh latch is installed so that later senders block until the next registration, and
     * connecting is cleared so the next connect binds again.
     */
    public void resetConnection() {
        serviceMessenger = null;
        bindLatch = new CountDownLatch(1);

        synchronized (this) {
            connecting = false;
        }
    }

    /**
     * Backed by a single-thread executor.
     */
    private TaskQueue executor = new TaskQueue(Executors.newSingleThreadExecutor());

    static final String TAG = RemoteServiceClient.class.getSimpleName();

    /**
     * Keyed by handler name; scheduleCheck keeps at most one pending count check per name by
     * cancelling the old future before storing a new one.
     */
    private Map<String, Future> scheduledFutures = new HashMap<String, Future>();

    //<editor-fold desc="Initialization">

    public RemoteServiceClient(ApptimizeCore core, Context context, TaskExecutor dispatcher) {
        this.core = core;
        this.context = context;
        this.dispatcher = dispatcher;
        this.serviceConnection = new ClientServiceConnection(this);

        this.pid = android.os.Process.myPid();

        // Replies from the service arrive through this messenger
        this.worker = ProcessHandler.getInstance();
        // The handler runs on the worker's looper, so replies are handled on that thread and not
        // on the thread that sent the request.
        this.replyMessenger = new Messenger(new ReplyHandler(this, worker.getLooper()));

        if (ApptimizeCore.debug) ConfigFlags.counter++;
    }

    //</editor-fold>

    //<editor-fold desc="Public Interface">

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public void connect() {
        // Bind if not already connecting
        synchronized (this) {
            // The check and the set happen under one lock, so two threads calling at once cannot
            // both bind.
            if (connecting) {
                return;
            } else {
                connecting = true;
            }
        }

        Intent serviceIntent = new Intent(context, ApptimizeService.class);
        // BIND_AUTO_CREATE starts the service if needed; the call returns before the connection
        // exists, and results arrive through serviceConnection.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * bindLatch is read after connect, so a caller that comes after a reset waits on the new
     * latch.
     */
    private void connectAndWait() throws InterruptedException {
        connect();
        bindLatch.await();
    }

    /**
     * The what value 2 marks registration, and replyTo gives the service the messenger that
     * replies should come back on.
     */
    final void sendRegistration() {
        Bundle data = new Bundle();
        data.putInt(STRINGS[20], pid);
        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = replyMessenger;
        msg.setData(data);

        // The latch is captured before the loop, so that if a reset swaps in a new latch during
        // the tries, this call releases only the latch its waiters hold.
        CountDownLatch latch = bindLatch;
        boolean needsRetry = true;
        int tryCount = 0;
        // Up to three sends are made, but a retry happens only for the retryable failure class on
        // API 15 or later, after a 30 ms pause; for example, two retryable failures followed by a
        // success means three sends and about 60 ms of sleep.
        while (needsRetry && tryCount < 3) {
            needsRetry = false;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                boolean logError = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && RemoteFailures.retryableClass.isAssignableFrom(e.getClass())) {
                    needsRetry = true;
                    try {
                        Thread.sleep(30);
                        // The error goes unlogged only when the pause finishes; if the pause is
                        // interrupted, the core's debug flag decides whether to log.
                        logError = false;
                    } catch (InterruptedException e1) {
                        logError = ApptimizeCore.debug;
                    }
                }

                if (logError) {
                    Logger.errorGatedThrowable(TAG, STRINGS[21], e);
                }
            }
            tryCount++;
            // With the debug flag set, only one try is made.
            if (ApptimizeCore.debug) break;
        }
        // Released whether the send worked or not, so threads blocked in connectAndWait always go
        // on.
        latch.countDown();
    }

    final void onServiceIdle() {
    }

    /* Sends the message to the service, retrying up to three times on retryable remote failures. */
    final void sendWithRetry(Message msg) {
        // Any try that fails and is retryable sets needsRetry again; three tries in total are
        // allowed.
        boolean needsRetry = true;
        int tryCount = 0;
        while (needsRetry && tryCount < 3) {
            needsRetry = false;
            try {
/*
Blocks until the bindLatch is released, which happens once the registration has been sent or has failed.
The bindLatch is reset if we receive a DeadObjectException.
*/
                connectAndWait();
                // Only reached once registration has been attempted, so serviceMessenger has been
                // given a chance to be set.
                serviceMessenger.send(msg);
            } catch (DeadObjectException e) {
                resetConnection();
                needsRetry = true;
            } catch (RemoteException e) {
                boolean logError = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && RemoteFailures.retryableClass.isAssignableFrom(e.getClass())) {
                    needsRetry = true;
                    try {
                        Thread.sleep(30);
                        logError = false;
                    } catch (InterruptedException e1) {
                        logError = ApptimizeCore.debug;
                    }
                }

                if (logError) {
                    Logger.errorGatedThrowable(TAG, STRINGS[0], e);
                }
            } catch (InterruptedException e) {
                Logger.errorGatedThrowable(TAG, STRINGS[1], e);
            }
            tryCount++;
            if (ApptimizeCore.debug) break;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Sending Methods">

    @Override
    public void dispatchEvent(String transcript, String eventName, long timestampMs, Object[] values) {
        PayloadUtils.checkSerializable(values);

        Bundle data = new Bundle();
        data.putString(STRINGS[8], transcript);
        data.putString(STRINGS[7], eventName);
        data.putLong(STRINGS[6], timestampMs);
        data.putInt(STRINGS[4], pid);
        data.putSerializable(STRINGS[5], values);

        Message msg = Message.obtain();
        // The what code tells the service the request type: 1 here, 2 registration, 3 trackEvent,
        // 4 requestUserId, 5 requestAppData, 6 stop.
        msg.what = 1;
        msg.setData(data);

        // While the service is running, the message is handed to it directly
        if (core.isServiceRunning()) {
            // Outside debug mode, this direct hand-off replaces the IPC send.
            core.dispatchLocal(msg);

            // No need to send an explicit request to the service.
            if (!ApptimizeCore.debug) return;
        }

        // Otherwise the message is sent to the service from the executor thread
        executor.enqueue(new DispatchEventTask(this, msg));
    }

    @Override
    public void trackEvent(String transcript, String eventName, long timestampMs, Object[] values) {
        PayloadUtils.checkSerializable(values);

        Bundle data = new Bundle();
        data.putString(STRINGS[18], transcript);
        data.putString(STRINGS[15], eventName);
        data.putLong(STRINGS[17], timestampMs);
        data.putInt(STRINGS[19], pid);
        data.putSerializable(STRINGS[16], values);

        Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(data);

        // While the service is running, the message is handed to it directly
        if (core.isServiceRunning()) {
            // This goes through core.dispatch, whereas dispatchEvent uses dispatchLocal.
            core.dispatch(msg);

            // No need to send an explicit request to the service.
            if (!ApptimizeCore.debug) return;
        }

        // Otherwise the message is sent to the service from the executor thread
        executor.enqueue(new DispatchEventTask(this, msg));
    }

    //</editor-fold>

    //<editor-fold desc="Listener Methods">

    @Override
    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    //</editor-fold>

    //<editor-fold desc="Server API Methods">

    @Override
    public void requestUserId() {
        Message msg = Message.obtain();
        msg.what = 4;
        // Carries the caller's pid, and replyTo lets the service send the user id back;
        // requestAppData sets no replyTo.
        msg.arg1 = android.os.Process.myPid();
        msg.replyTo = replyMessenger;
        executor.enqueue(new DispatchEventTask(this, msg));
    }

    @Override
    public void requestAppData() {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = android.os.Process.myPid();
        executor.enqueue(new DispatchEventTask(this, msg));
    }

    @Override
    public void stop() {
        // Later calls return here, so the stop message (what 6) is queued at most once.
        if (stopped) return;
        stopped = true;

        Message msg = Message.obtain();
        msg.what = 6;
        executor.enqueue(new DispatchEventTask(this, msg));
    }

    /**
     * Compares the expected count sent by the service with the local counter for the named
     * handler. If they differ, any pending check for that name is cancelled and a CountCheckTask
     * is scheduled 2000 ms later; outside debug mode the method then returns. If they match, any
     * pending check is cancelled and removed. For example, expected 5 against actual 4 schedules a
     * check, and a later message with expected 5 against actual 5 cancels it.
     */
    void scheduleCheck(Message msg) {
        Bundle msgData = msg.getData();
        String name = msgData.getString(STRINGS[3]);
        long expected = msgData.getLong(STRINGS[2]);

        EventCounter counter = core.getHandler(name).getCounter();

        // Holding the counter's lock keeps update and getCount together against other code that
        // locks the same counter.
        synchronized (counter) {
            counter.update();
            long actual = counter.getCount();
            if (expected != actual) {
                Future prevFuture = scheduledFutures.get(name);
                if (prevFuture != null) {
                    // cancel(false) stops a check that has not started yet but does not interrupt
                    // one that is already running.
                    prevFuture.cancel(false);
                }

                scheduledFutures.put(name, ThreadPools.scheduler.schedule(new CountCheckTask(this, name, expected, actual), 2000, TimeUnit.MILLISECONDS));
                if (!ApptimizeCore.debug) {
                    return;
                }
            }

            Future prevFuture = scheduledFutures.get(name);
            if (prevFuture != null) {
                prevFuture.cancel(false);
                scheduledFutures.remove(name);
            }
        }
    }

    /**
     * Recomputes the value locally through the experiment's handler, using the event name and
     * arguments from the reply, and compares it with the value the service sent. A mismatch logs a
     * warning and reports a GENERAL error, unless the event name equals the one excluded entry.
     */
    final void handleResponse(Message msg) {
        Bundle data = msg.getData();

        String experiment = data.getString(STRINGS[10]);
        String eventName = data.getString(STRINGS[9]);
        long expected = data.getLong(STRINGS[11]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[12]);

        long actual = core.getHandler(experiment).computeValue(eventName, args);

        if (expected != actual && !eventName.equals(STRINGS[14])) {
            Logger.warning(TAG, String.format(STRINGS[13], eventName, experiment, Arrays.toString(args), expected, actual));
            dispatcher.onError(ErrorCode.GENERAL, new CountMismatchTask(this, experiment, eventName, args, expected, actual));
        }
    }

    //</editor-fold>

    //<editor-fold desc="Obfuscated strings">
    private static final String[] STRINGS;

    static {
        // Runs once at class load; every STRINGS index used for bundle keys and log text depends
        // on the order of this array.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Undoes the XOR obfuscation of the stored strings
    private static String decode(String s) {
        // Each char is XORed with one of five keys, chosen by its position modulo 5, so the key
        // pattern repeats every five characters.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
    //</editor-fold>
}
