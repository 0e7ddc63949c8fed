/*
 * Abstract contract for reporting an experiment for a client key and passing Android Messages
 * through a Messenger.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerBridge {
    abstract void report(String fullClientKey, long experimentId);
    abstract Messenger getMessenger();
    abstract void dispatch(Message message);
    abstract void sendMessage(Message message);
}
