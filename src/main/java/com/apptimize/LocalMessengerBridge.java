package com.apptimize;

import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;
import java.util.Map;

/**
 * Messenger bridge of a core that hosts no service: there is no other process to reach, so messages stay here and
 * reported values are only kept.
 */
class LocalMessengerBridge extends MessengerBridge {
    private static final String TAG = LocalMessengerBridge.class.getSimpleName();
    private final Map<String, Long> reported = new HashMap<String, Long>();

    @Override
    synchronized void report(String fullClientKey, long experimentId) {
        reported.put(fullClientKey, experimentId);
    }

    @Override
    Messenger getMessenger() {
        return null;
    }

    @Override
    void dispatch(Message message) {
        ApptimizeLogger.verboseGated(TAG, String.valueOf(message.what));
    }

    @Override
    void sendMessage(Message message) {
        ApptimizeLogger.verboseGated(TAG, String.valueOf(message.what));
    }
}
