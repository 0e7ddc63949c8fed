package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The bound service through which the app's processes share state: a bound client gets the messenger
 * of the hub ({@link MessengerBroadcaster}) that the SDK's start creates in this service's process.
 */
public class ApptimizeService extends Service {
    /** The hub of this process, set when it is created. */
    static volatile MessengerBridge hub;
    Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        MessengerBridge bridge = hub;
        if (bridge == null) {
            return null;
        }
        messenger = bridge.getMessenger();
        return new MessengerBinderProvider(this).get();
    }
}
