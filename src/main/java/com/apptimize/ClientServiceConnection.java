package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Connection of a client to the bound service: registers once bound, resets when the service is gone.
 */
class ClientServiceConnection implements ServiceConnection {
    final RemoteServiceClient client;

    ClientServiceConnection(RemoteServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.serviceMessenger = new Messenger(service);
        client.sendRegistration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.resetConnection();
    }
}
