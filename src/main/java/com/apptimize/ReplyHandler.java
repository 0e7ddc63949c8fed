/*
 * Runs on the given looper's thread and dispatches each message from the service by its what code:
 * codes 1, 2 and 4 go to the client, 3 and 5 to the client's listener, and any other code to the
 * default Handler handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Client side: handles what the service sends back.
 */
class ReplyHandler extends Handler {
    final RemoteServiceClient client;

    ReplyHandler(RemoteServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        // The listener is read once, so the null check and the call in a case use the same value
        // even if the client's field changes meanwhile.
        ServiceListener listener = client.listener;
        switch (msg.what) {
            case 1:
                client.scheduleCheck(msg);
                break;
            case 2:
                client.handleResponse(msg);
                break;
            case 3:
                if (listener != null) {
                    // An arg1 of 1 reports true; any other value, including 0, reports false.
                    listener.onLockResult(msg.arg1 == 1);
                }
                break;
            case 4:
                client.onServiceIdle();
                break;
            case 5:
                if (listener != null) {
                    listener.onServicePaused();
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
