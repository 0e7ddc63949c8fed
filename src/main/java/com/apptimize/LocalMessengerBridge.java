package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * Messenger bridge of a core that hosts no service: there is no other process to reach, so messages stay here and
 * reported values are dropped.
 */
class LocalMessengerBridge extends MessengerBridge {
    private static final String TAG = LocalMessengerBridge.class.getSimpleName();

    @Override
    void report(String fullClientKey, long experimentId) {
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
