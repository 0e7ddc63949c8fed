/*
 * Runs on the given looper and routes each incoming Message by its what code (1 to 6) to one hub
 * method, passing the Message itself to every hub method except pause; any other code falls
 * through to Handler's own handler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Service side: hands each client message to the hub.
 */
class MessageHandler extends Handler {
    final MessengerBroadcaster hub;

    MessageHandler(MessengerBroadcaster hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                hub.dispatch(msg);
                break;
            case 2:
                hub.handleRegister(msg);
                break;
            case 3:
                hub.sendMessage(msg);
                break;
            case 4:
                hub.handleActivate(msg);
                break;
            case 5:
                hub.handleDeactivate(msg);
                break;
            case 6:
                // Code 6 ignores the message's contents.
                hub.pause();
                break;
            // Handler's default implementation does nothing, so unknown codes are dropped.
            default:
                super.handleMessage(msg);
        }
    }
}
