/*
 * Coordinates state between app processes over Android Messenger IPC. Other processes register a
 * pid and reply Messenger. The broadcaster replays its pause state and its stored bundles to each
 * newcomer, then broadcasts reports and messages to the registered Messengers, pruning dead pids
 * first. Incoming dispatch messages are checked against a locally computed value, and the pids
 * seen per key decide who is skipped on the next report. A single active slot is granted to one
 * pid at a time through activate and deactivate requests.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessengerBroadcaster extends MessengerBridge {
    /**
     * Assigned at the end of the static block, after the string table is filled.
     */
    static final String TAG;
    private final TaskExecutor executor;
    private final int pid;
    private final Context context;
    private final ApptimizeCore core;
    /**
     * Registered pids, kept in step with the messengers map; removeDeadProcesses removes an entry
     * from both together.
     */
    private Set<Integer> pids = new HashSet();
    private Map<Integer, Messenger> messengers = new HashMap();
    /**
     * Last bundle sent per combined key; a later sendMessage with the same key replaces it, and
     * handleRegister replays these to new processes.
     */
    private Map<String, Bundle> pendingBundles = new HashMap();
    private Messenger messenger = null;
    private ProcessHandler processHandler;
    private boolean paused = false;
    /**
     * Pids whose dispatch messages named each key since the last report for that key; report
     * clears the set.
     */
    private Map<String, Set<Integer>> pidsByKey = new HashMap();
    /**
     * Zero means no process holds the active slot.
     */
    private int activePid = 0;
    /**
     * Filled by the static block; entries serve as bundle keys, log text and a system service
     * name.
     */
    private static final String[] stringTable = new String[14];

    public MessengerBroadcaster(ApptimizeCore core, Context context, TaskExecutor executor) {
        this.core = core;
        this.context = context;
        this.executor = executor;
        this.pid = android.os.Process.myPid();
        // Publishes this instance through the static ApptimizeService.hub field; a later instance
        // would replace it.
        ApptimizeService.hub = this;
    }

    @Override
    public Messenger getMessenger() {
        // Built on first use, with the handler bound to ProcessHandler's looper so incoming
        // messages run on that thread.
        if (this.messenger == null) {
            this.processHandler = ProcessHandler.getInstance();
            this.messenger = new Messenger(new MessageHandler(this, this.processHandler.getLooper()));
        }
        return this.messenger;
    }

    /**
     * Creates an empty set on first lookup, so even read-only callers such as isSolePid leave an
     * entry behind.
     */
    private Set<Integer> pidsFor(String key) {
        if (!this.pidsByKey.containsKey(key)) {
            this.pidsByKey.put(key, new HashSet());
        }
        return this.pidsByKey.get(key);
    }

    // Sends the message, retrying up to three times after a short pause when the failure is of the retryable type.
    private void sendSafely(Messenger messenger, Message msg) {
        boolean again = true;
        int count = 0;
        while (again && count < 3) {
            again = false;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                // A retry happens only on API level 15 or later when the exception's class is
                // assignable to RemoteFailures.retryableClass; any other failure is logged and the
                // loop ends because again stays false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && RemoteFailures.retryableClass.isAssignableFrom(e.getClass())) {
                    again = true;
                    try {
                        // An interrupt during the pause is only logged; again is still true, so
                        // the loop goes on to the next attempt.
                        Thread.sleep(30);
                    } catch (InterruptedException e2) {
                        if (ApptimizeCore.debug) {
                            Logger.errorGatedThrowable(TAG, stringTable[2], e);
                        }
                    }
                } else {
                    Logger.errorGatedThrowable(TAG, stringTable[2], e);
                }
            }
            // Counts attempts, so the message is sent at most three times.
            count++;
            if (ApptimizeCore.debug) {
                break;
            }
        }
    }

    public void handleRegister(Message msg) {
        Message replyMessage;
        // The reply Messenger is stored under this pid, replacing any earlier one registered for
        // the same pid.
        int pidToRegister = msg.getData().getInt(stringTable[11]);
        this.pids.add(pidToRegister);
        this.messengers.put(pidToRegister, msg.replyTo);
        Message reply = Message.obtain();
        // A what=4 acknowledgement goes back first.
        reply.what = 4;
        sendSafely(msg.replyTo, reply);
        // While paused, the newcomer gets the what=5 message and, with the debug flag off, returns
        // before any stored bundle is replayed.
        if (this.paused) {
            replyMessage = Message.obtain();
            replyMessage.what = 5;
            sendSafely(msg.replyTo, replyMessage);
            if (!ApptimizeCore.debug) {
                return;
            }
        }
        // Stored bundles are replayed as what=2 messages, the same code sendMessage uses.
        for (Map.Entry<String, Bundle> mapEntry : this.pendingBundles.entrySet()) {
            replyMessage = Message.obtain();
            replyMessage.what = 2;
            replyMessage.setData(mapEntry.getValue());
            sendSafely(msg.replyTo, replyMessage);
            if (ApptimizeCore.debug) {
                return;
            }
        }
    }

    @Override
    public void dispatch(Message msg) {
        Bundle data = msg.getData();
        String trackedFeature = data.getString(stringTable[10]);
        String event = data.getString(stringTable[5]);
        long value = data.getLong(stringTable[6]);
        Object[] args = (Object[]) data.getSerializable(stringTable[7]);
        ReplicatedState lookup = this.core.getHandler(trackedFeature);
        int pidOfMessage = data.getInt(stringTable[8]);
        // The sender is recorded before the check, so a first remote sender makes the set size
        // exactly 1.
        pidsFor(trackedFeature).add(pidOfMessage);
        // Messages from this process skip the value check.
        if (pidOfMessage != this.pid) {
            long trueValue = lookup.computeValue(event, args);
            // Example: the set for a key is empty, pid 1234 reports 5 and the local value is 7, so
            // the size is 1 and the values differ; adding our own pid makes the size 2, so later
            // mismatches for that key warn no more until report clears it.
            if (pidsFor(trackedFeature).size() == 1 && value != trueValue) {
                pidsFor(trackedFeature).add(this.pid);
                Logger.warning(TAG, String.format(stringTable[9], event, trackedFeature, Arrays.toString(args), value, trueValue));
                this.executor.onError(ErrorCode.GENERAL, new ActionRequestMap(this, trackedFeature, event, args, value, trueValue));
            }
        }
        // The store is committed whether or not the values matched.
        lookup.getStore().commit();
    }

    @Override
    public void sendMessage(Message msg) {
        // Works on a copy, so the caller's message keeps its own what value.
        Message modifiedMsg = Message.obtain(msg);
        modifiedMsg.what = 2;
        removeDeadProcesses();
        for (Map.Entry<Integer, Messenger> mapEntry : this.messengers.entrySet()) {
            sendSafely(mapEntry.getValue(), modifiedMsg);
            if (ApptimizeCore.debug) {
                break;
            }
        }
        Bundle data = msg.getData();
        // Joins two bundle strings into the replay key; a null field shows up as "null" in the
        // key.
        String key = data.getString(stringTable[13]) + "" + data.getString(stringTable[12]);
        this.pendingBundles.put(key, data);
    }

    final void handleActivate(Message msg) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        // Grants the slot when it is free or already held by the requester. Example: activePid 0,
        // pid 300 asks and gets arg1=1; pid 400 then gets arg1=0 until 300 deactivates.
        if (this.activePid == msg.arg1 || this.activePid == 0) {
            this.activePid = msg.arg1;
            reply.arg1 = 1;
        }
        sendSafely(msg.replyTo, reply);
    }

    final void handleDeactivate(Message msg) {
        // Only the current holder can release the slot; requests from other pids are ignored.
        if (this.activePid == msg.arg1) {
            this.activePid = 0;
        }
    }

    final void pause() {
        // Sends what=5 only on the first call; no method here sets paused back to false.
        if (!this.paused) {
            this.paused = true;
            Message msg = Message.obtain();
            msg.what = 5;
            for (Map.Entry<Integer, Messenger> mapEntry : this.messengers.entrySet()) {
                sendSafely(mapEntry.getValue(), msg);
                if (ApptimizeCore.debug) {
                    return;
                }
            }
        }
    }

    private void removeDeadProcesses() {
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(stringTable[0]);
        List<ActivityManager.RunningAppProcessInfo> activeProcesses =
                activityManager == null ? null : activityManager.getRunningAppProcesses();
        // If the service or its process list is unavailable, it warns and keeps every
        // registration.
        if (activeProcesses == null) {
            Logger.warning(TAG, stringTable[1]);
            return;
        }
        Set<Integer> validPids = new HashSet();
        for (ActivityManager.RunningAppProcessInfo processInfo : activeProcesses) {
            validPids.add(processInfo.pid);
            if (ApptimizeCore.debug) {
                break;
            }
        }
        // Drops pids missing from the running list, together with their Messengers;
        // iterator.remove avoids a ConcurrentModificationException.
        Iterator<Integer> iterator = this.pids.iterator();
        while (iterator.hasNext()) {
            Integer pid = iterator.next();
            if (!validPids.contains(pid)) {
                iterator.remove();
                this.messengers.remove(pid);
            }
            if (ApptimizeCore.debug) {
                return;
            }
        }
    }

    private boolean isSolePid(int pid, String key) {
        // True only when the key's set is exactly {pid}.
        return pidsFor(key).size() == 1 && pidsFor(key).contains(pid);
    }

    @Override
    public void report(String key, long value) {
        removeDeadProcesses();
        Bundle bundle = new Bundle();
        bundle.putString(stringTable[3], key);
        bundle.putLong(stringTable[4], value);
        Message msg = Message.obtain();
        // Reports go out as what=1 messages carrying the key and value.
        msg.what = 1;
        msg.setData(bundle);
        for (Map.Entry<Integer, Messenger> mapEntry : this.messengers.entrySet()) {
            if (!mapEntry.getKey().equals(this.pid) || ApptimizeCore.debug) {
                // With the debug flag off, a process that is the sole pid recorded for this key is
                // skipped. Example: the set is {300} and pids 300 and 400 are registered, so only
                // 400 receives the report.
                if (!isSolePid(mapEntry.getKey(), key) || ApptimizeCore.debug) {
                    sendSafely(mapEntry.getValue(), msg);
                    if (ApptimizeCore.debug) {
                        break;
                    }
                } else {
                    continue;
                }
            }
        }
        // Clearing restarts the per-key tracking that dispatch and isSolePid rely on.
        pidsFor(key).clear();
    }

    // The string table is stored XOR-masked with a five-value key.
    static {
        String[] masked = {
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        for (int slot = 0; slot < masked.length; slot++) {
            char[] chars = masked[slot].toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                // The key cycles with index mod 5, so characters 0 and 5 share a key; applying XOR
                // with the same key restores the original character.
                switch (index % 5) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 2;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            // Interned so equal table entries share one instance.
            stringTable[slot] = new String(chars).intern();
        }
        TAG = MessengerBroadcaster.class.getSimpleName();
    }
}
